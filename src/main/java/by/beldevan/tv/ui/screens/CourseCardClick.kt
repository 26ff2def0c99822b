/*
 * Binds one course to a no-argument click handler that passes the course's id to the callback.
 */
package by.beldevan.tv.ui.screens

import by.beldevan.tv.data.TvVideoCourseCard

internal class CourseCardClick(
    private val onOpenCourse: (String) -> Unit,
    private val course: TvVideoCourseCard,
) : Function0<Unit> {
    override operator fun invoke() {
        onOpenCourse(course.id)
    }
}
