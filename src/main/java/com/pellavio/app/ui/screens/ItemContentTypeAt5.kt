package com.pellavio.app.ui.screens

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt5<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {

    /**
     * Same bounds rule as ItemKeyAt: an index outside items throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
