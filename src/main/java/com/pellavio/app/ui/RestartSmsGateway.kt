/*
 * Asks the API to restart the SMS gateway and posts a status message saying whether the restart
 * was started or failed. After a three-second pause it refreshes the gateway status. A thrown
 * exception skips the refresh and posts its message instead.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.restartSmsGateway() {
    viewModelScope.launch {
        try {
            val response = apiService.restartSmsGateway()
            withContext(Dispatchers.Main) {
                _statusMessage.value = if (response.isSuccessful) {
                    "SMS-Gateway-Neustart angestoßen."
                } else {
                    "SMS-Gateway-Neustart fehlgeschlagen."
                }
            }
            delay(3000)
            // The refresh also runs after a non-success response.
            refreshSmsGatewayStatus()
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                _statusMessage.value = "SMS-Gateway-Neustart fehlgeschlagen: ${e.message}"
            }
        }
    }
}
