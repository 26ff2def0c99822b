/*
 * Turns a per-card content-type function into an index lookup that reads the card at items[index].
 */
package by.beldevan.tv.ui.screens

import by.beldevan.tv.data.TvVideoCourseCard

private class CourseItemContentType(
    private val contentType: (TvVideoCourseCard) -> Any?,
    private val items: List<TvVideoCourseCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
