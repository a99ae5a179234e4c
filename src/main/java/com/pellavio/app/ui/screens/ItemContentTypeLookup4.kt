/*
 * Gives the content type of items[index]; the elements and the argument type are non-null Any.
 */
package com.pellavio.app.ui.screens

private class ItemContentTypeLookup4(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
