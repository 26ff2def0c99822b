package by.beldevan.tv.ui.screens

import by.beldevan.tv.data.TvVideoCourseCard

/**
 * Calls onOpenCourse with the id of the card this instance was built with.
 */
private class CourseCardClick(
    private val onOpenCourse: (String) -> Unit,
    private val card: TvVideoCourseCard,
) : () -> Unit {
    override fun invoke() = onOpenCourse(card.id)
}
