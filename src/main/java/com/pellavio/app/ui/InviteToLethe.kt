package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Lädt einen Treffer über das Backend ein. Fehler werden nur geloggt.
 */
fun MainViewModel.inviteToLethe(matchId: String) {
    // Failures are only logged; the caller gets no result or error.
    viewModelScope.launch {
        try {
            apiService.inviteToLethe(matchId)
        } catch (e: Exception) {
            Timber.tag("Nearby").e(e, "inviteToLethe fehlgeschlagen")
        }
    }
}
