/*
 * Stores the result of getMyNearbyProfile in _myDatingProfile, and logs exceptions under the
 * Nearby tag.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadMyDatingProfile() {
    viewModelScope.launch {
        try {
            val resp = apiService.getMyNearbyProfile()
            if (resp.isSuccessful) {
                // A successful response with no body sets null and clears any earlier profile. An
                // HTTP error keeps the old value.
                _myDatingProfile.value = resp.body()
            }
        } catch (e: Exception) { Timber.tag("Nearby").e(e, "Eigenes Profil laden fehlgeschlagen") }
    }
}
