/*
 * Turns a per-item contentType function into an index lookup over the given items list.
 */
package com.pellavio.app.ui.screens

/** Kapselt `contentType(item)` für den Grid-Index. */
class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
