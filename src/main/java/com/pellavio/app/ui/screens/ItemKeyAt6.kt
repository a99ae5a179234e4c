package com.pellavio.app.ui.screens

// Maps a list index to the key of the item at that index.
class ItemKeyAt6<T>(
    val key: (T) -> Any,
    val items: List<T>,
) : (Int) -> Any {

    /**
     * index must lie within items; otherwise list indexing throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
