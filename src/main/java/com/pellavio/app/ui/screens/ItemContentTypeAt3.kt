package com.pellavio.app.ui.screens

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeAt3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null from contentType is passed through unchanged as the type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
