package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.network.TorMode
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Wendet Änderungen an [UserPreferences] an:
 * Tor, Self-hosted Server, P2P-Mesh.
 */
internal fun MainViewModel.applyPreferences(userPreferences: UserPreferences) {
    // Published first, so observers get the new values even if a later step throws.
    _userPrefs.value = userPreferences
    Timber.tag("MainViewModel").d("Einstellungen aktualisiert: Theme=${userPreferences.themeMode}")
    // Tor-Konfiguration anwenden; unbekannter Modus fällt auf OFF zurück
    val mode = try {
        // valueOf also throws on an empty name, which then yields OFF.
        TorMode.valueOf(userPreferences.torMode)
    } catch (e: Exception) {
        TorMode.OFF
    }
    torProxyManager.configure(userPreferences.onionAddress, mode)
    // Self-hosted: manuelle homeServerUrl hat Vorrang; fehlt sie, wird die vom
    // Auto-Backup entdeckte URL als Failover-/WebSocket-Home verwendet.
    val homeUrl = userPreferences.homeServerUrl.trim().ifBlank {
        userPreferences.autoBackupUrl.trim()
    }.takeIf { it.isNotBlank() }
    // Both receive the same value, so failover and WebSocket use one home server.
    fallbackInterceptor.setHomeServerUrl(homeUrl)
    webSocketManager.setHomeServerUrl(homeUrl)
    // Der eigene Server beantwortet auch die Audius-Katalogsuche; ohne ihn gilt die Standardadresse.
    com.pellavio.app.data.network.AudiusHost.set(homeUrl)
    // Backup-URL nur bei Bedarf anhand des letzten Abrufzeitpunkts neu holen
    viewModelScope.launch { refreshBackupUrlIfNeeded(userPreferences.lastBackupUrlFetchMs) }
    // P2P-Mesh-Modus: bei Aktivierung starten, bei Deaktivierung stoppen
    if (userPreferences.decentralizedMode) {
        // Checking isActive avoids a repeated start or stop whenever any other setting changes.
        if (!p2pMeshManager.isActive.value) {
            p2pMeshManager.start()
        }
    } else {
        if (p2pMeshManager.isActive.value) {
            p2pMeshManager.stop()
        }
    }
}
