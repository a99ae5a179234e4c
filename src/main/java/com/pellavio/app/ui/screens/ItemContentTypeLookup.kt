package com.pellavio.app.ui.screens

// Maps a grid index to the content type of the item at that index.
internal fun <T> itemContentTypeLookup(items: List<T>, contentType: (T) -> Any?): (Int) -> Any? =
    { idx: Int -> contentType(items[idx]) }
