/*
 * Maps a grid index to its entry, then to that entry's key.
 */
package com.pellavio.app.ui.screens

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<GalleryEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
