/*
 * Fetches one group appointment in a coroutine and merges it into the _appointments map, keeping
 * all other entries.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadAppointment(appointmentId: String) {
    viewModelScope.launch {
        try {
            val resp = apiService.getGroupAppointment(appointmentId)
            if (resp.isSuccessful) {
                // The entry is keyed by apt.id from the response, not the requested appointmentId;
                // a null body adds nothing.
                resp.body()?.let { apt ->
                    _appointments.value = _appointments.value + (apt.id to apt)
                }
            }
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("loadAppointment fehlgeschlagen: ${e.message}")
        }
    }
}
