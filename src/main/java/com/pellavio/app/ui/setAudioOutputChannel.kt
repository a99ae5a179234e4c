/*
 * Stores the channel string in preferences as given, with no check against allowed values.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setAudioOutputChannel(channel: String) {
        prefsRepository.setAudioOutputChannel(channel)
    }
