/*
 * Forces the web shared secret for a partner to be derived again from the given key.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

import timber.log.Timber

/** contact_accepted — Web-Secret neu ableiten. */
internal class RederiveWebSharedSecretTask(
    private val partnerId: String,
    private val partnerWebKey: String,
    private val partnerName: String,
) {
    operator fun invoke() {
        CryptoManager.forceRederiveWebSharedSecret(partnerId, partnerWebKey)
        // The log line names the partner by partnerName rather than partnerId, under the
        // LETHE_E2EE tag.
        Timber.tag("LETHE_E2EE").i("contact_accepted: Web-Secret für $partnerName abgeleitet.")
    }
}
