/*
 * Turns an item-based content-type function into an index-based one by reading items at that
 * index.
 */
package com.pellavio.app.ui.screens

class NearbyMatchChatItemContentTypeWrapper(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
