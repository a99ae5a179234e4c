/*
 * Turns an item-key lambda into an index-based key lookup on items[index].
 */
package com.pellavio.app.ui.screens

internal class ChatMediaGridKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
