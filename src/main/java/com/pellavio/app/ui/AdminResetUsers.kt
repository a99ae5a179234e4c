/*
 * Asks the server to delete all users, stores the outcome text as the admin message and passes
 * that same text to the callback on the main thread.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Admin: Reset Users ────────────────────────────────────────────────────
suspend fun adminResetUsers(model: MainViewModel, onDone: (String) -> Unit) {
    try {
        val response = model.apiService.adminResetUsers()
        val msg = if (response.isSuccessful)
            "Alle User gelöscht ✓" else "Fehler: ${response.code()}"
        model._adminActionMessage.value = msg
        // Search results are cleared even when the server answered with an error code.
        model._adminSearchResults.value = emptyList()
        withContext(Dispatchers.Main) { onDone(msg) }
    } catch (e: Exception) {
        val err = "Fehler: ${e.message}"
        model._adminActionMessage.value = err
        withContext(Dispatchers.Main) { onDone(err) }
    }
}
