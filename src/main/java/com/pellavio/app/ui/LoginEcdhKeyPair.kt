package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

/** Stellt beim Login das ECDH-Schlüsselpaar bereit. */
internal fun MainViewModel.ensureEcdhKeyPairAtLogin(softPrivKey: String?, softPubKey: String?): String? =
    CryptoManager.ensureKeyPair(context, softPrivKey, softPubKey)
