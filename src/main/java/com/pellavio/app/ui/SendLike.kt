/*
 * Likes a nearby profile, then removes it from the nearby list. A "matched" reply reloads matches;
 * any other reply confirms the like.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.NearbyLikeRequest

suspend fun MainViewModel.sendLike(targetId: String) {
    try {
        val response = apiService.sendLike(NearbyLikeRequest(targetId))
        if (response.isSuccessful) {
            _nearbyProfiles.value = _nearbyProfiles.value.filter { it.userId != targetId }
            if (response.body()?.get("status") == "matched") {
                _statusMessage.value = "Es ist ein Match!"
                loadNearbyMatches()
            } else {
                _statusMessage.value = "Interesse gesendet!"
            }
        }
    } catch (e: Exception) {
        // Only thrown exceptions set this; an unsuccessful HTTP response sets no message.
        _statusMessage.value = "Like-Fehler."
    }
}
