/*
 * Returns key(items[index]); both the key function's result and invoke's result are non-null Any.
 */
package com.pellavio.app.ui.screens


class ItemKeyAt3<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
