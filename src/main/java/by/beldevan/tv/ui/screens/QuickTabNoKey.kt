package by.beldevan.tv.ui.screens

/**
 * Returns null for every item, so no item key is supplied.
 */
private object QuickTabNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
