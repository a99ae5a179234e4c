/*
 * Maps a list index to the key derived from that item.
 */
package com.pellavio.app.ui.screens

class EmojiItemKey2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
