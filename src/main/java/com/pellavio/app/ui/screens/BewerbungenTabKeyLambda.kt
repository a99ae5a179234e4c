/*
 * Turns an item-based key function into an index-based lookup into items.
 */
package com.pellavio.app.ui.screens

internal class BewerbungenTabKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
