/*
 * A content-type function that ignores its card and always returns null.
 */
package by.beldevan.tv.ui.screens

import by.beldevan.tv.data.TvVideoCourseCard

private object CourseNullContentType : (TvVideoCourseCard) -> Any? {
    override fun invoke(item: TvVideoCourseCard): Any? = null
}
