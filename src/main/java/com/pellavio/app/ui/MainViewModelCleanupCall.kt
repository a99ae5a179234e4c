package com.pellavio.app.ui

/**
 * Setzt is_busy beim Beenden eines Anrufs auf dem Server zurueck.
 */
suspend fun MainViewModel.cleanupCall() {
    try {
        // If this fails, the server-side busy flag stays set and nothing retries.
        apiService.setBusy(mapOf("is_busy" to false))
    } catch (_: Exception) { /* Non-fatal */ }
}
