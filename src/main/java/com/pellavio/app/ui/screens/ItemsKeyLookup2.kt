/*
 * Turns a grid index into the key of the item there.
 */
package com.pellavio.app.ui.screens

private class ItemsKeyLookup2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
