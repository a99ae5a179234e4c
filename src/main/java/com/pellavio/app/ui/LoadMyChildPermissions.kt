/*
 * Loads child permission flags into _myChildPermissions in the view model's scope and logs each
 * flag.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadMyChildPermissions() {
    viewModelScope.launch {
        try {
            val resp = apiService.getMyChildPermissions()
            if (resp.isSuccessful) {
                // A successful response with no body leaves the earlier permissions in place and
                // logs nothing.
                val body = resp.body() ?: return@launch
                _myChildPermissions.value = body
                Timber.tag("LETHE_FAMILY").i("loadMyChildPermissions: video=${body.canVideoCall}, audio=${body.canAudioCall}, media=${body.canSendMedia}, sparks=${body.canViewSparks}, nearby=${body.canUseNearby}, games=${body.canPlayGames}")
            } else {
                // An HTTP error status only logs the code and leaves the stored permissions
                // unchanged.
                Timber.tag("LETHE_FAMILY").w("loadMyChildPermissions HTTP ${resp.code()}")
            }
        } catch (e: Exception) {
            // Network and parsing failures are logged with their stack trace, and state is left
            // untouched.
            Timber.tag("LETHE_FAMILY").e(e, "loadMyChildPermissions fehlgeschlagen")
        }
    }
}
