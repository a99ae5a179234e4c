package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

/**
 * Stellt beim Login den öffentlichen Signier-Schlüssel bereit; bei Fehlern null.
 */
internal fun signingPubKeyAtLogin(): String? = try {
    // Any exception gives null instead of reaching the login flow.
    CryptoManager.ensureSigningKeyPair()
} catch (e: Exception) {
    null
}
