/*
 * Maps a list index to the content type of the item there.
 */
package com.pellavio.app.ui.screens

class EmojiItemContentType15(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
