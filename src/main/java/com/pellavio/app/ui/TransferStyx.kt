package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.StyxTransferRequest
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Überträgt Styx zwischen dem aktuellen User und dem Ersteller.
 *
 * @param amount Anzahl der Styx-Münzen
 * @param direction Richtung der Übertragung
 * @param onResult Callback mit (Erfolg, Meldung) für UI-Rückmeldung
 */
fun MainViewModel.transferStyx(amount: Int, direction: String, onResult: (success: Boolean, message: String) -> Unit) {

    // The callback runs inside viewModelScope, so it is never called once the ViewModel is
    // cleared.
    viewModelScope.launch {
        try {
            val response = apiService.transferStyx(
                StyxTransferRequest(amount = amount, direction = direction)
            )
            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx status alone changes nothing. The body must also report success before any
                // balance is updated.
                if (body != null && body.success) {
                    // Lokalen User-State aktualisieren — Anzeige sofort ändern
                    _currentUser.value = _currentUser.value?.copy(styx = body.newUserStyx)
                    // Neuen Stand des Erstellers übernehmen
                    _creatorStyxReceived.value = body.newCreatorStyx
                    // Both balances are set before the callback, so the UI already sees the new
                    // values.
                    onResult(true, body.message)
                } else {
                    onResult(false, body?.message ?: "Übertragung fehlgeschlagen.")
                }
            } else {
                // Non-2xx replies show only the status code, e.g. 403 gives "(403)".
                onResult(false, "Übertragung fehlgeschlagen (${response.code()}).")
            }
        } catch (e: Exception) {
            // Every thrown exception ends here and is reported as a network error.
            Timber.tag("MainViewModel").e("transferStyx fehlgeschlagen: ${e.message}")
            onResult(false, "Netzwerkfehler. Bitte erneut versuchen.")
        }
    }
}
