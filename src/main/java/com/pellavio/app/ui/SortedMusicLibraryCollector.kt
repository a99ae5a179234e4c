/*
 * Re-emits each map's responses as a list with favorites placed first.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.UserMusicResponse
import kotlinx.coroutines.flow.FlowCollector

class SortedMusicLibraryCollector(
    private val downstream: FlowCollector<List<UserMusicResponse>>,
) : FlowCollector<Map<*, UserMusicResponse>> {
    override suspend fun emit(value: Map<*, UserMusicResponse>) {
        // True sorts above false, and the sort is stable, so each group keeps the map's iteration
        // order.
        downstream.emit(value.values.sortedByDescending { it.favorit })
    }
}
