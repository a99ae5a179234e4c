/*
 * Turns an upstream of response maps into favorites-first lists by way of
 * SortedMusicLibraryCollector.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.UserMusicResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortedMusicLibraryFlow(
    private val upstream: Flow<Map<*, UserMusicResponse>>,
) : Flow<List<UserMusicResponse>> {
    override suspend fun collect(collector: FlowCollector<List<UserMusicResponse>>) {
        // The map keys are discarded, so only the values reach the collector.
        upstream.collect(SortedMusicLibraryCollector(collector))
    }
}
