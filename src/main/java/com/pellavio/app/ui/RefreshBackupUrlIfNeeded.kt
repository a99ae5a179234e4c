package com.pellavio.app.ui

import android.util.Log
import kotlinx.coroutines.flow.first

/**
 * Holt die Backup-URL vom Server, speichert sie samt Abrufzeitpunkt und nutzt sie
 * als aktive URL, wenn keine manuelle Server-URL gesetzt ist.
 */
internal suspend fun MainViewModel.refreshBackupUrlIfNeeded(lastFetchMs: Long) {
    // Fetched within the interval: nothing to do (the fetch itself updates the settings it is read from).
    if (System.currentTimeMillis() - lastFetchMs < BACKUP_URL_REFRESH_INTERVAL_MS) return
    try {
        val response = apiService.getNetworkInfo()
        // A missing backup URL returns before anything is stored, so the previous URL and fetch
        // time stay.
        val backupUrl = response.backupUrl?.trim() ?: return
        prefsRepository.setAutoBackupUrl(backupUrl)
        prefsRepository.setLastBackupUrlFetchMs(System.currentTimeMillis())
        // Wenn manuelle Server-URL gesetzt ist, nicht als aktive URL nutzen
        val prefs = prefsRepository.getUserPreferencesFlow().first()
        // Trimming makes a whitespace-only manual URL count as unset.
        if (prefs.homeServerUrl.trim().isBlank()) {
            fallbackInterceptor.setHomeServerUrl(backupUrl)
            webSocketManager.setHomeServerUrl(backupUrl)
        }
        Log.d("MainViewModel", "Auto-Backup-URL aktualisiert: $backupUrl")
    } catch (e: Exception) {
        // Nicht kritisch — Fehler nur loggen
        Log.w("MainViewModel", "Backup-URL-Abruf fehlgeschlagen: ${e.message}")
    }
}

private const val BACKUP_URL_REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L
