/*
 * Turns an item-to-content-type function into an index lookup over a fixed item list.
 */
package com.pellavio.app.ui.screens

private class StatusItemsContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
