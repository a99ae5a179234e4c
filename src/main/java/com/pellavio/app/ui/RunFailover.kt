/*
 * Runs one of three failover requests chosen by mode and shows its progress through a running flag
 * and a log in the view model's state; the log holds a start line first, then either the server
 * output split into lines or an error.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.FailoverOutputResponse
import kotlinx.coroutines.launch

/**
 * Führt Failover-Aktionen aus.
 * Modes: "status", "promote", "recover"
 */
fun MainViewModel.runFailover(mode: String) {
    viewModelScope.launch {
        // Without a stored token the coroutine ends at once: the running flag and the log stay as
        // they were.
        val token = tokenManager.getToken() ?: return@launch
        _failoverRunning.value = true
        _failoverLog.value = emptyList()
        _failoverLog.value = listOf("Führe failover.sh $mode aus…")
        try {
            // Any mode other than the three names sends no request and yields null, so the log
            // shows "Keine Antwort."
            val response = when (mode) {
                "status" -> apiService.failoverStatus("Bearer $token")
                "promote" -> apiService.failoverPromote("Bearer $token")
                "recover" -> apiService.failoverRecover("Bearer $token")
                else -> null
            }
            val body: FailoverOutputResponse? = response?.body()
            val output = body?.output ?: "Keine Antwort."
            // Blank lines are dropped, so output "a\n\nb\n" becomes the two entries "a" and "b".
            _failoverLog.value = output.lines().filter { it.isNotBlank() }
        } catch (e: Exception) {
            _failoverLog.value = listOf("Fehler: ${e.message}")
        } finally {
            // Clearing the flag in finally keeps it from staying true when the request throws.
            _failoverRunning.value = false
        }
    }
}
