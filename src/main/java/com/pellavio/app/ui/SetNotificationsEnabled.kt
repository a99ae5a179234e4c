/*
 * Forwards the flag unchanged to prefsRepository.setNotificationsEnabled and does nothing else.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setNotificationsEnabled(enabled: Boolean) {
        prefsRepository.setNotificationsEnabled(enabled)
    }
