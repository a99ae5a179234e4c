/*
 * Maps a grid index to the key computed for that item.
 */
package com.pellavio.app.ui.screens

internal class GiphyItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
