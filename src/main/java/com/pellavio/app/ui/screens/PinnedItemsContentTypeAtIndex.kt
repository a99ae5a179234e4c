/*
 * Returns the content-type function's result for the item at an index.
 */
package com.pellavio.app.ui.screens

private class PinnedItemsContentTypeAtIndex(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(it: Int) = contentType(items[it])
}
