package com.pellavio.app.ui.screens

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ItemKeyLambda6(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
