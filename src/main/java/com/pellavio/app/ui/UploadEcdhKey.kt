/*
 * Sends the ECDH public key to the server; the response is not inspected, and any exception is
 * logged with its message and swallowed.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.EcdhKeyUpdateRequest

import timber.log.Timber

/** Laedt den ECDH-Public-Key auf den Server. */
internal suspend fun MainViewModel.uploadEcdhKey(ecdhPubKey: String) {
    try {
        apiService.updateEcdhKey(EcdhKeyUpdateRequest(ecdhPubKey))
    } catch (e: Exception) {
        Timber.tag("LETHE_E2EE").e("ECDH-Upload fehlgeschlagen: ${e.message}")
    }
}
