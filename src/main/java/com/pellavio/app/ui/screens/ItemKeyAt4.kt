package com.pellavio.app.ui.screens

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyAt4<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
