package com.pellavio.app.ui.screens


// Maps a grid index to the key of the item at that position.
class ContactAllMediaKey(private val key: (GalleryEntry) -> Any, private val items: List<GalleryEntry>) : Function1<Int, Any> {
    /**
     * Throws for an index outside items. Keys must be unique across the grid.
     */
    override operator fun invoke(i: Int): Any = key(items[i])
}
