package com.pellavio.app.ui

import com.pellavio.app.data.network.MoveToConfirmationRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Verschiebt den Termin mit der gewählten Option in die Bestätigung; das Ergebnis geht auf dem Main-Thread an onResult.
 */
internal suspend fun MainViewModel.moveAppointmentToConfirmation(
    appointmentId: String,
    optionId: String,
    onResult: (Boolean) -> Unit
) {
    try {
        val resp = apiService.moveToConfirmation(appointmentId, MoveToConfirmationRequest(optionId))
        if (resp.isSuccessful) {
            val apt = resp.body()
            if (apt != null) {
                // Replaces any entry with the same id; a null body leaves the map unchanged but
                // still reports success.
                _appointments.value = _appointments.value + (apt.id to apt)
            }
            withContext(Dispatchers.Main) { onResult(true) }
        } else {
            withContext(Dispatchers.Main) { onResult(false) }
        }
    } catch (_: Exception) {
        // Exceptions report false on the main thread, like an error response.
        withContext(Dispatchers.Main) { onResult(false) }
    }
}
