package com.pellavio.app.ui

import kotlinx.coroutines.delay

/**
 * Stoppt die Backup-Instanz über das Backend, wartet 3 Sekunden und lädt danach
 * die Instanzliste neu. Schlägt das Stoppen fehl, wird nichts neu geladen.
 */
internal suspend fun MainViewModel.stopBackupInstance(id: String) {
        // Any exception, or a missing token, ends the call without refreshing the list.
        try {
            val token = tokenManager.getToken() ?: return
            apiService.stopBackupInstance("Bearer $token", id)
            delay(3000L)
        } catch (_: Exception) { return }
        // Runs only after a successful stop; a refresh failure is ignored.
        try { refreshInstances() } catch (_: Exception) {}
    }
