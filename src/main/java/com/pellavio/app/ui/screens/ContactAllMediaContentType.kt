package com.pellavio.app.ui.screens


// Maps a grid index to the content type of the item at that position.
class ContactAllMediaContentType(private val contentType: (GalleryEntry) -> Any?, private val items: List<GalleryEntry>) : Function1<Int, Any?> {
    /**
     * A null content type is allowed. Cells with equal types can share reusable compositions.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
