/*
 * Returns the key function's result for the item at an index.
 */
package com.pellavio.app.ui.screens

private class PinnedItemsKeyAtIndex(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(it: Int) = key(items[it])
}
