package com.pellavio.app.ui.screens

/**
 * Maps an item index to its key for [LazyListScope.items].
 */
internal class ItemsKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the key function sees the item.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
