/*
 * Fetches one profile's questions and stores them under profileUserId in _nearbyAnonQuestions,
 * keeping the entries of other profiles.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadNearbyAnonQuestions(profileUserId: String) {
    try {
        val response = apiService.getProfileQuestions(profileUserId)
        if (response.isSuccessful) {
            // A copied map is changed and assigned, so a new map value is published.
            val current = _nearbyAnonQuestions.value.toMutableMap()
            current[profileUserId] = response.body() ?: emptyList()
            _nearbyAnonQuestions.value = current
        }
    } catch (e: Exception) {
        Timber.tag("NearbyQ").e(e, "Fragen laden fehlgeschlagen")
    }
}
