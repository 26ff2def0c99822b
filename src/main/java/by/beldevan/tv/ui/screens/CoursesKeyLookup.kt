/*
 * Turns a grid index into an item key by applying the key function to that entry.
 */
package by.beldevan.tv.ui.screens

internal class CoursesKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
