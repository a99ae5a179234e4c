/*
 * Adapts an entry-based content-type function to the grid's index-based callback.
 */
package com.pellavio.app.ui.screens

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<GalleryEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
