package com.pellavio.app.ui

import kotlin.text.toIntOrNull
import kotlinx.coroutines.delay

/**
 * Stoppt die Instanz über das Backend, wartet 3 Sekunden und lädt danach
 * die Instanzliste neu. Ist die ID keine Zahl oder schlägt das Stoppen fehl,
 * wird nichts neu geladen.
 */
internal suspend fun MainViewModel.stopInstance(id: String) {
        try {
            val token = tokenManager.getToken() ?: return
            // A non-numeric id such as "abc" returns before any request is sent.
            var instanceId = id.toIntOrNull() ?: return
            apiService.stopInstance("Bearer $token", instanceId)
            delay(3000L)
        } catch (_: Exception) { return }
        // Reached only after the stop succeeded and the 3 s wait finished; refresh errors are
        // swallowed.
        try { refreshInstances() } catch (_: Exception) {}
    }
