/*
 * Fetches the requested number of server log lines for the admin view.
 */
package com.pellavio.app.ui

/** Lade Server-Logs für Admin */
suspend fun MainViewModel.loadAdminLogs(lines: Int) {
    try {
        val response = apiService.getAdminLogs(lines)
        if (response.isSuccessful) {
            _adminLogs.value = response.body()?.lines ?: emptyList()
        }
    } catch (e: Exception) {
        // The error text becomes the only log line shown; a non-success response keeps the old
        // logs.
        _adminLogs.value = listOf("Fehler beim Laden: ${e.message}")
    }
}
