/*
 * Passes the flag straight to prefsRepository.setMediaEncryptionEnabled, with no other effects.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setMediaEncryption(enabled: Boolean) {
        prefsRepository.setMediaEncryptionEnabled(enabled)
    }
