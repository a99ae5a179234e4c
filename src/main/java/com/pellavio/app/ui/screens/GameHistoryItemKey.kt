/*
 * Produces the lazy-list key for an index by passing the index and the entry at that index to the
 * supplied key function.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.GamingHistoryEntry

class GameHistoryItemKey(
    private val key: (Int, GamingHistoryEntry) -> Any,
    private val items: List<GamingHistoryEntry>
) : (Int) -> Any {

    override fun invoke(index: Int) = key(index, items[index])
}
