/*
 * Triggers a full admin reset, stores the result message, and hands that same message to the
 * callback on the main dispatcher.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.resetAll(onDone: (String) -> Unit) {
    try {
        val response = apiService.adminResetAll()
        val msg = if (response.isSuccessful) "Reset abgeschlossen. Server startet neu." else "Fehler: ${response.code()}"
        // Search results are cleared after any server response, but not when an exception is
        // thrown.
        _adminActionMessage.value = msg; _adminSearchResults.value = emptyList()
        withContext(Dispatchers.Main) { onDone(msg) }
    } catch (e: Exception) {
        val msg = "Fehler: ${e.message}"
        _adminActionMessage.value = msg
        withContext(Dispatchers.Main) { onDone(msg) }
    }
}
