/*
 * Shows the matching entry from the nearby list at once, then replaces it with the server's copy
 * if that request succeeds.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadNearbyProfileById(userId: String) {
    viewModelScope.launch {
        try {
            // Zuerst den vorhandenen Eintrag aus der Nearby-Liste verwenden
            val listProfile = _nearbyProfiles.value.firstOrNull { it.userId == userId }
            if (listProfile != null) _selectedNearbyProfile.value = listProfile
            // Dann frisch vom Server holen
            val response = apiService.getNearbyProfileById(userId)
            if (response.isSuccessful) {
                // A successful response with an empty body sets the selection to null, which
                // clears the cached profile shown above.
                _selectedNearbyProfile.value = response.body()
            }
        } catch (e: Exception) {
            Timber.tag("Nearby").e(e, "Profil laden fehlgeschlagen: $userId")
        }
    }
}
