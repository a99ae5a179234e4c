/*
 * Restarts the server through the API, then polls the admin status until it answers or a time
 * budget runs out, writing each step to the restart log. The restart flag is set for the whole run
 * and cleared on every exit path. When the server answers, its status is marked online and the
 * admin logs and instances are reloaded.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.ServiceStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException

fun MainViewModel.restartServer() {
    viewModelScope.launch {
        _isRestarting.value = true
        _restartLog.value = emptyList()
        appendRestartLog("Sende Neustart-Befehl an Server…")
        try {
            val resp = apiService.restartServer()
            // A refusal (no admin, server error) is no restart: nothing to wait for.
            if (!resp.isSuccessful) {
                appendRestartLog("✗ Neustart abgelehnt (HTTP ${resp.code()})")
                _isRestarting.value = false
                return@launch
            }
            appendRestartLog("Befehl gesendet – alle Instanzen werden neu gestartet…")
        } catch (e: IOException) {
            appendRestartLog("Verbindung getrennt – Server startet neu…")
        } catch (e: Exception) {
            appendRestartLog("Fehler beim Senden: ${e.message}")
            _isRestarting.value = false
            return@launch
        }
        // Reported seconds include this initial 10 s wait, so the first poll, at elapsed 2000,
        // shows 12s.
        delay(10_000)
        appendRestartLog("Warte auf Server-Bereitschaft…")
        val timeout = 90_000
        val interval = 2_000
        var elapsed = 0
        var online = false
        // With a 90 s budget polled every 2 s, at most 45 polls run, ending about 100 s after the
        // command.
        while (elapsed < timeout) {
            delay(interval.toLong())
            elapsed += interval
            try {
                val resp = apiService.getAdminStatus()
                if (resp.isSuccessful) {
                    appendRestartLog("✓ Server wieder online! (nach ${(10_000 + elapsed) / 1000}s)")
                    _serverStatus.value = ServiceStatus.ONLINE
                    delay(500)
                    loadAdminLogs(40) // frische Logs nach Neustart
                    refreshInstances()
                    online = true
                    break
                }
                appendRestartLog("… noch nicht bereit (${(10_000 + elapsed) / 1000}s)")
            } catch (_: Exception) {
                appendRestartLog("… noch nicht erreichbar (${(10_000 + elapsed) / 1000}s)")
            }
        }
        if (!online) {
            appendRestartLog("⚠ Timeout – Server antwortet nicht. Bitte manuell prüfen.")
        }
        _isRestarting.value = false
    }
}
