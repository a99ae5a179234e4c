/*
 * Turns a per-entry content-type function into the grid's index-based callback by looking up
 * items[index].
 */
package com.pellavio.app.ui.screens

private class ItemContentType(
    private val contentType: (GalleryEntry) -> Any?,
    private val items: List<GalleryEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
