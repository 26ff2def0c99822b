package by.beldevan.tv.ui.screens

// Default content type of a grid item: always null.
internal object CoursesNullKey : Function1<Any?, Void?> {
    /**
     * The item is ignored, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
