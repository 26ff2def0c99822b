/*
 * Maps a grid index to the key function's result for the card at items[index].
 */
package by.beldevan.tv.ui.screens

import by.beldevan.tv.data.TvVideoCourseCard

private class CourseItemKey(
    private val key: (TvVideoCourseCard) -> Any,
    private val items: List<TvVideoCourseCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
