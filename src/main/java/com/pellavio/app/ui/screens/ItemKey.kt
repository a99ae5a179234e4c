package com.pellavio.app.ui.screens

// Capture'lı key lambdası: indeksi öğeye çevirip key'e iletir.
private class ItemKey(
    private val key: (GalleryEntry) -> Any,
    private val items: List<GalleryEntry>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
