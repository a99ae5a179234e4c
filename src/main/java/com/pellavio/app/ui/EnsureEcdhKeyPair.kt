package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

/**
 * Stellt das ECDH-Schluesselpaar ueber den [CryptoManager] sicher und
 * liefert den Public-Key. [softPrivateKey] und [softPublicKey] sind die
 * lokal gespeicherten Werte des Nutzers.
 */
internal fun MainViewModel.ensureEcdhKeyPair(softPrivateKey: String?, softPublicKey: String): String =
    CryptoManager.ensureKeyPair(context, softPrivateKey, softPublicKey)
