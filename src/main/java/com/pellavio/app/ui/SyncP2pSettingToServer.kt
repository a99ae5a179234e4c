package com.pellavio.app.ui

import com.pellavio.app.data.network.P2pSettingRequest
import timber.log.Timber

/**
 * P2P-Einstellung an den Server melden.
 * Best-effort: Fehler werden geloggt aber nicht propagiert.
 */
internal suspend fun MainViewModel.syncP2pSettingToServer(enabled: Boolean) {
    try {
        // Failures are only logged, so the server may keep the previous setting.
        apiService.updateP2pSetting(P2pSettingRequest(enabled))
    } catch (e: Exception) {
        Timber.tag("LETHE_P2P_DC").w("P2P-Status konnte nicht an Server gemeldet werden: ${e.message}")
    }
}
