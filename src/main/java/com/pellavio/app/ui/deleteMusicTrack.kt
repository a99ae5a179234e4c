/*
 * Deletes a music track by id on the server and reports the outcome to the caller through
 * onResult, without changing any view model state.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Serveraufruf im IO-Dispatcher, Rückmeldung an den Aufrufer im Main-Dispatcher.
fun MainViewModel.deleteMusicTrack(
    trackId: String,
    onResult: (success: Boolean, error: String?) -> Unit
) {
    viewModelScope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                apiService.deleteMusicTrack(trackId)
            }
            if (response.isSuccessful) {
                withContext(Dispatchers.Main) { onResult(true, null) }
            } else {
                withContext(Dispatchers.Main) {
                    // The HTTP status is included in the message, so a 404 gives "Löschen
                    // fehlgeschlagen (404)".
                    onResult(false, "Löschen fehlgeschlagen (${response.code()})")
                }
            }
        } catch (e: Exception) {
            // Exceptions report e.message, which can be null.
            withContext(Dispatchers.Main) { onResult(false, e.message) }
        }
    }
}
