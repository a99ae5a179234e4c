/*
 * Turns an index into a content type by passing items[index] to the given contentType function.
 */
package com.pellavio.app.ui.screens

/** Replaces `{ contentType(items[it]) }`. */
class ListContentTypeAt(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
