/*
 * Maps an index to the key computed for that list item.
 */
package by.beldevan.tv.ui.screens

class ItemKeyLambda<T>(
  private val key: Function1<T, Any>,
  private val items: List<T>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
