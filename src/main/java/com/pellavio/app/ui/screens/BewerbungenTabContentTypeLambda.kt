/*
 * Turns an item-based content-type function into an index-based one by looking up each index in
 * items.
 */
package com.pellavio.app.ui.screens

internal class BewerbungenTabContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
