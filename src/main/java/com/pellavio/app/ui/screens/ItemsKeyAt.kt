package com.pellavio.app.ui.screens

/** Kapselt `key(item)` für den Grid-Index. */
class ItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
