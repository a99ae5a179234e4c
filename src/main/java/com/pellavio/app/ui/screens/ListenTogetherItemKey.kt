/*
 * Maps a list index to the key of that item.
 */
package com.pellavio.app.ui.screens

class ListenTogetherItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
