/*
 * Turns a list index into that item's content type, which may be null.
 */
package com.pellavio.app.ui.screens

private class ContactlistItemType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
