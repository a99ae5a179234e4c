/*
 * Routes each upstream map through FavoriteMusicUrlsCollector, so collectors receive only sets of
 * urls.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.UserMusicResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits favorite music urls. */
class FavoriteMusicUrlsFlow(
    private val upstream: Flow<Map<*, UserMusicResponse>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Every collect call starts a separate collection of upstream, with one set emitted per
        // map.
        upstream.collect(FavoriteMusicUrlsCollector(collector))
    }
}
