/*
 * Returns key(items[index]), with non-null elements and a non-null key.
 */
package com.pellavio.app.ui.screens

private class ItemKeyLookup4(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
