/*
 * Loads another user's game statistics into _nearbyProfileGameStats. Failed requests and
 * exceptions leave the previous value in place.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Lädt die Spielstatistik eines anderen Nutzers. */
fun MainViewModel.loadNearbyProfileGameStats(userId: String) {
    viewModelScope.launch {
        try {
            val response = apiService.getGameProfileStats(userId)
            // A successful response with no body stores null.
            if (response.isSuccessful) _nearbyProfileGameStats.value = response.body()
        } catch (e: Exception) {
            // Fehler werden ignoriert
        }
    }
}
