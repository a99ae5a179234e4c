/*
 * Redeems a family invite token with the server, setting the family loading flag for the duration
 * of the request. The outcome is reported both through the family message or error state and
 * through the caller's callbacks. On success the family status is reloaded before onSuccess runs.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.FamilyAcceptInviteRequest
import kotlinx.coroutines.launch

/**
 * Nimmt eine Familien-Einladung via Token an.
 */
fun MainViewModel.acceptFamilyInvite(token: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
    viewModelScope.launch {
        _familyLoading.value = true
        try {
            val response = apiService.acceptFamilyInvite(FamilyAcceptInviteRequest(token))
            if (response.isSuccessful) {
                _familyMessage.value = "Erfolgreich mit Familie verbunden"
                loadFamilyStatus()
                onSuccess()
            } else {
                // Known status codes map to fixed texts; any other code, for example 500, becomes
                // "Fehler 500".
                val msg = when (response.code()) {
                    400 -> "Ungültiger oder abgelaufener Token"
                    404 -> "Einladung nicht gefunden"
                    409 -> "Du hast bereits einen Parent verbunden"
                    else -> "Fehler ${response.code()}"
                }
                _familyError.value = msg
                onError(msg)
            }
        } catch (e: Exception) {
            // Thrown exceptions reach onError the same way as HTTP error codes.
            val msg = "Netzwerkfehler: ${e.message}"
            _familyError.value = msg
            onError(msg)
        } finally {
            _familyLoading.value = false
        }
    }
}
