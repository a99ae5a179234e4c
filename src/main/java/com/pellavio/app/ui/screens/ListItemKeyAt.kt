/*
 * Turns an index into a key by passing items[index] to key.
 */
package com.pellavio.app.ui.screens

/** Replaces `{ key(items[it]) }`. */
class ListItemKeyAt(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
