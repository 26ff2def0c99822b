/*
 * Generic index-based key adapter: invoke passes items[index] to key.
 */
package by.beldevan.tv.ui.screens

internal class WorkoutPreviewItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
