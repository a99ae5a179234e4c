/*
 * Sends the ECDH and signing public keys to the server in one request after login, and logs the
 * admin-added case on success.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.EcdhKeyUpdateRequest
import timber.log.Timber

/** Lädt nach dem Login die öffentlichen Schlüssel auf den Server hoch. */
internal suspend fun MainViewModel.uploadEcdhKeyAtLogin(ecdhPubKey: String, signingPubKey: String, isAdminAdded: Boolean) {
    try {
        apiService.updateEcdhKey(EcdhKeyUpdateRequest(ecdhPubKey, signingPubKey, isAdminAdded))
        if (isAdminAdded) {
            Timber.tag("LETHE_E2EE").i("Admin-Account: Keys beim ersten Login generiert, hochgeladen und Kontakte informiert")
        }
    } catch (e: Exception) {
        // Failures are only logged, never rethrown, so the caller continues.
        Timber.tag("LETHE_E2EE").e("ECDH-Upload fehlgeschlagen: ${e.message}")
    }
}
