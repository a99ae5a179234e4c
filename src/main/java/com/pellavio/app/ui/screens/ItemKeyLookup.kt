package com.pellavio.app.ui.screens

// Maps a grid index to the key of the item at that index.
internal fun <T> itemKeyLookup(items: List<T>, key: (T) -> Any): (Int) -> Any =
    { idx: Int -> key(items[idx]) }
