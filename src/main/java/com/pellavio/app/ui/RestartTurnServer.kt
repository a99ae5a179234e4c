/*
 * Asks the API to restart the TURN relay server and posts a status message: success text on an
 * HTTP success, failure text otherwise, with the exception message added when the call throws.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.restartTurnServer() {
    viewModelScope.launch {
        try {
            val response = apiService.restartTurnServer()
            _statusMessage.value = if (response.isSuccessful) {
                "Relay-Server neu gestartet."
            } else {
                "TURN-Neustart fehlgeschlagen."
            }
        } catch (e: Exception) {
            _statusMessage.value = "TURN-Neustart fehlgeschlagen: ${e.message}"
        }
    }
}
