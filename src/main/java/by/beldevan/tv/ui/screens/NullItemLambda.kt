/*
 * Content-type function that returns null for every item.
 */
package by.beldevan.tv.ui.screens

object NullItemLambda : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
