/*
 * Index-based content-type lookup: invoke passes items[p1] to contentType and returns the result.
 */
package com.pellavio.app.ui.screens

internal class ItemContentTypeAt4(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
