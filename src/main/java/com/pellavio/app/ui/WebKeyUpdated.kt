package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

import timber.log.Timber

/** Web-App hat ihren Key neu generiert → Web-Secret neu ableiten. */
internal fun MainViewModel.webKeyUpdated(userId: String, newWebKey: String) {
    CryptoManager.forceRederiveWebSharedSecret(userId, newWebKey)
    Timber.tag("LETHE_E2EE").i("web_key_updated: Web-Secret für $userId force-rederived.")
}
