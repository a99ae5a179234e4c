/*
 * Loads profiles near the current user using the radius, gender, age and friendship filters. It
 * then splits them into visible and hidden lists by the locally stored hidden ids.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadNearbyUsers(radiusKm: Double, genderFilter: String, ageMin: Int, ageMax: Int, friendshipOnly: Boolean) {
    viewModelScope.launch {
        // Without a current user, the function returns before the loading flag is set, so the flag
        // never turns on.
        val me = _currentUser.value ?: return@launch
        _isLoading.value = true
        try {
            val response = apiService.getNearbyUsers(
                me.userId,
                radiusKm,
                genderFilter,
                ageMin,
                ageMax,
                friendshipOnly
            )
            if (response.isSuccessful) {
                val all = response.body() ?: emptyList()
                // Ausgeblendete Profile getrennt von den sichtbaren führen
                val hidden = getHiddenNearbyIds()
                // Ids a, b and c with hidden {b} give visible [a, c] and hidden [b]. Each profile
                // lands in exactly one list.
                _nearbyProfiles.value = all.filterNot { it.userId in hidden }
                _hiddenNearbyProfiles.value = all.filter { it.userId in hidden }
                Timber.tag("Nearby").d("${_nearbyProfiles.value.size} sichtbar, ${_hiddenNearbyProfiles.value.size} ausgeblendet.")
            } else {
                _statusMessage.value = "Profile konnten nicht geladen werden."
            }
        } catch (e: Exception) {
            Timber.tag("Nearby").e(e, "Error loading profiles")
        } finally {
            // Runs on success, on an error response and on an exception.
            _isLoading.value = false
        }
    }
}
