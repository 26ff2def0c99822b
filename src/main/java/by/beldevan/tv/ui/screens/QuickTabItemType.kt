/*
 * Turns a per-item content-type function into an index-based lambda over items; the result may be
 * null.
 */
package by.beldevan.tv.ui.screens

import by.beldevan.tv.data.TvPlayableExercise

private class QuickTabItemType(
    private val contentType: (IndexedValue<TvPlayableExercise>) -> Any?,
    private val items: List<IndexedValue<TvPlayableExercise>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
