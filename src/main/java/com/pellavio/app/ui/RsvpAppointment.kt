/*
 * Sends an RSVP status and, on success, stores the returned appointment in the _appointments map
 * under its id.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.RsvpRequest

suspend fun MainViewModel.rsvpAppointment(appointmentId: String, status: String, onResult: (Boolean, String) -> Unit) {
    try {
        val res = apiService.rsvpAppointment(appointmentId, RsvpRequest(status))
        if (res.isSuccessful) {
            // A successful response with a null body still reports success but leaves the map
            // unchanged.
            res.body()?.let { updated ->
                _appointments.value = _appointments.value + (updated.id to updated)
            }
            onResult(true, "")
        } else {
            onResult(false, "Fehler beim Senden.")
        }
    } catch (e: Exception) {
        onResult(false, e.message ?: "Netzwerkfehler")
    }
}
