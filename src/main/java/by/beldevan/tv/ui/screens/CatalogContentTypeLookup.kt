/*
 * Turns a grid index into a content type by looking up that list item.
 */
package by.beldevan.tv.ui.screens

internal class CatalogContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
