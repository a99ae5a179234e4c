package com.pellavio.app.ui

import com.pellavio.app.data.network.HandshakeRenewRespond
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
     * Sendet die Antwort auf eine Handshake-Renew-Anfrage an den Server
     * und blendet die Anfrage danach aus, auch wenn das Senden fehlschlägt.
     */
    suspend fun MainViewModel.respondHandshakeRenew(fromUserId: String, action: String) {
        // Send errors are only logged, so callers never see a failure.
        try {
            apiService.respondHandshakeRenew(
                HandshakeRenewRespond(targetUserId = fromUserId, action = action)
            )
        } catch (e: Exception) {
            Timber.tag("LETHE_E2EE").w("respondHandshakeRenew: ${e.message}")
        }
        // Runs even after a failed send, so the request is always dismissed.
        withContext(Dispatchers.Main) {
            _incomingHandshakeRenew.value = null
            // Other actions clear silently.
            if (action == "accept") {
                _contactScreenMessage.value = "Handshake angenommen"
            }
        }
    }
