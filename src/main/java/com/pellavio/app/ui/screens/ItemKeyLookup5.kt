/*
 * Generic key lookup: key gets items[index] typed as T and returns non-null Any.
 */
package com.pellavio.app.ui.screens

internal class ItemKeyLookup5<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
