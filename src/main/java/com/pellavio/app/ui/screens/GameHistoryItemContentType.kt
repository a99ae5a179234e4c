package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.GamingHistoryEntry

class GameHistoryItemContentType(
    private val items: List<GamingHistoryEntry>
) : (Int) -> Any? {

    // No content type is given; the item is still looked up for the index.
    override fun invoke(index: Int): Any? {
        // An index outside items throws here, just as in the key.
        items[index]
        return null
    }
}
