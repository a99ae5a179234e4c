/*
 * Saves a non-null onion address and announces it in the status message; null sets a different
 * status message instead.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.storeOnionAddress(onion: String?) {
    if (onion != null) {
        setOnionAddress(onion)
        _statusMessage.value = ".onion-Adresse gespeichert: $onion"
    } else {
        _statusMessage.value = "Server hat noch keinen Tor Hidden Service konfiguriert."
    }
}
