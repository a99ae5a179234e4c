package com.pellavio.app.ui.screens

// Bildet einen Listenindex auf den Key des Elements an dieser Stelle ab.
internal class ItemKeyAt2<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
