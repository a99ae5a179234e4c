/*
 * Fetches the user's own nearby questions into _myNearbyQuestions; a failed response or an
 * exception leaves the previous value in place.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadMyNearbyQuestions() {
    try {
        val response = apiService.getMyNearbyQuestions()
        if (response.isSuccessful) {
            _myNearbyQuestions.value = response.body() ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("NearbyQ").e(e, "Eigene Fragen laden fehlgeschlagen")
    }
}
