/*
 * Reduces each map of music responses to the set of musicUrl values whose favorit flag is true,
 * ignoring the keys.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.UserMusicResponse
import kotlinx.coroutines.flow.FlowCollector

/** Emits favorite music urls. */
class FavoriteMusicUrlsCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<Map<*, UserMusicResponse>> {
    override suspend fun emit(value: Map<*, UserMusicResponse>) {
        // Duplicate urls collapse into one entry, and an empty map or one with no favorites emits
        // an empty set.
        downstream.emit(value.values.filter { it.favorit }.map { it.musicUrl }.toSet())
    }
}
