/*
 * Returns the key that the supplied key function computes for the item at the given index.
 */
package com.pellavio.app.ui.screens

internal class ItemKeyLookupOther<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
