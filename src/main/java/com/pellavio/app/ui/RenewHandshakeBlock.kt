package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.network.HandshakeRenewRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Fordert beim Server einen Handshake-Renew für den Kontakt an; schlägt das fehl,
 * wird das Shared Secret lokal neu abgeleitet.
 */
internal suspend fun MainViewModel.renewHandshakeBlock(contact: ContactEntity) {
    try {
        val response = apiService.requestHandshakeRenew(HandshakeRenewRequest(contact.userId))
        // Response handling runs on Main. An exception thrown there is caught below as well and
        // triggers the local fallback.
        withContext(Dispatchers.Main) {
            renewHandshakeResponse(response)
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_E2EE").w("renewHandshake server: ${e.message}")
        // Fallback: lokaler ECDH-Renew ohne Server-Koordination
        val publicKey = contact.publicKey
        var success = false
        if (!publicKey.isBlank()) {
            // The result is logged and decides which screen message is set below.
            success = CryptoManager.forceRederiveSharedSecret(contact.userId, publicKey)
            Timber.tag("LETHE_E2EE").i("renewHandshake fallback: lokal abgeleitet (ok=$success)")
        }
        withContext(Dispatchers.Main) {
            _contactScreenMessage.value =
                if (success) "Handshake lokal erneuert" else "Handshake-Erneuerung fehlgeschlagen"
        }
    }
}
