package by.beldevan.tv.ui.screens

/**
 * Returns null for every item, so no item key is supplied.
 */
private object WorkoutPreviewNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
