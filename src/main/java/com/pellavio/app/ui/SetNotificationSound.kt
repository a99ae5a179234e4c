/*
 * The sound string goes to prefsRepository unchanged, and notification channels are not recreated
 * here.
 */
package com.pellavio.app.ui

/** Persistiert den Benachrichtigungs-Ton. */
    suspend fun MainViewModel.setNotificationSound(sound: String) {
        prefsRepository.setNotificationSound(sound)
    }
