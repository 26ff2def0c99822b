package by.beldevan.tv.ui.screens

// Default content type of a grid item: always null.
internal object CatalogNullContentType : Function1<Any?, Nothing?> {
    /**
     * The item is ignored, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
