/*
 * Forces the shared secret for one partner key to be derived again and returns CryptoManager's
 * Boolean result.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

/** Shared-Secret für den Partner neu ableiten. */
internal class RederiveSharedSecretTask(
    private val partnerId: String,
    private val partnerKey: String,
) {
    operator fun invoke(): Boolean =
        CryptoManager.forceRederiveSharedSecret(partnerId, partnerKey)
}
