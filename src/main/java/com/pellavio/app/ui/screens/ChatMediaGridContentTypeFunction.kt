/*
 * Turns a content-type lambda over grid items into an index-based one that reads items[index], so
 * an index outside the list throws.
 */
package com.pellavio.app.ui.screens

internal class ChatMediaGridContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
