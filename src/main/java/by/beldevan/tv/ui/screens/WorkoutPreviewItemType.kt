/*
 * Generic index-based content-type adapter: invoke passes items[index] to contentType, which may
 * return null.
 */
package by.beldevan.tv.ui.screens

private class WorkoutPreviewItemType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
