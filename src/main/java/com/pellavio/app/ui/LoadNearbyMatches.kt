/*
 * Fetches nearby matches into _nearbyMatches, using an empty list for a null body; failures are
 * only logged and keep the previous list.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadNearbyMatches() {
    try {
        val response = apiService.getNearbyMatches()
        if (response.isSuccessful) {
            _nearbyMatches.value = response.body() ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("Nearby").e(e, "loadNearbyMatches fehlgeschlagen")
    }
}
