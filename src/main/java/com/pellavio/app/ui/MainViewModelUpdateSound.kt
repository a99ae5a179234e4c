/*
 * Saves the sound setting first, then recreates the message notification channels so they are
 * rebuilt after the change.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.updateSound(enabled: Boolean) {
    viewModelScope.launch {
        prefsRepository.setSoundEnabled(enabled)
        notificationHelper.recreateMessageChannelsWithCurrentSound()
    }
}
