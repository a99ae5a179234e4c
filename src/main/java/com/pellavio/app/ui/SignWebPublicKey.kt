/*
 * Signs the UTF-8 bytes of a web public key through CryptoManager after ensureSigningKeyPair,
 * returning the signature then the signing public key, or a pair of nulls if any step throws.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import kotlin.text.Charsets
import timber.log.Timber

internal fun signWebPublicKey(webPublicKey: String): Pair<String?, String?> {
    return try {
        val signingPubKey = CryptoManager.ensureSigningKeyPair()
        val signatureBytes = CryptoManager.signBytes(webPublicKey.toByteArray(Charsets.UTF_8))
        Pair(signatureBytes, signingPubKey)
    } catch (e: Exception) {
        Timber.tag("LETHE_E2EE").e("Signierung fehlgeschlagen: ${e.message}")
        Pair(null, null)
    }
}
