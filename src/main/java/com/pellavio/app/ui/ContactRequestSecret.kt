/*
 * Derives the shared secret for a contact request's sender ahead of time from their public key,
 * then logs it under the E2EE tag.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

import timber.log.Timber

/** Kontaktanfrage mit Key: Shared-Secret vorab ableiten */
internal fun MainViewModel.contactRequestSecret(fromUserId: String, fromPublicKey: String, fromName: String) {
    CryptoManager.deriveSharedSecret(fromUserId, fromPublicKey)
    Timber.tag("LETHE_E2EE").i("contact_request: Shared-Secret für $fromName vorab abgeleitet (key ok).")
}
