package by.beldevan.tv.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
private object QuickTabNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
