/*
 * Turns a per-item key function into the index-based key lambda, passing it items[index].
 */
package by.beldevan.tv.ui.screens

import by.beldevan.tv.data.TvPlayableExercise

internal class QuickTabItemKey(
    private val key: (IndexedValue<TvPlayableExercise>) -> Any,
    private val items: List<IndexedValue<TvPlayableExercise>>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
