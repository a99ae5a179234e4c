/*
 * Maps an index to a content type by passing the item at that index to contentType.
 */
package com.pellavio.app.ui.screens

class ItemContentTypeSelector(private val contentType: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
