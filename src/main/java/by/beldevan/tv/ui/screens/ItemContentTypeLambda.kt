/*
 * Maps an index to the content type of the list item there.
 */
package by.beldevan.tv.ui.screens

class ItemContentTypeLambda(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
