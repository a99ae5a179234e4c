/*
 * Saves the quality string to preferences unchanged and does not validate it.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setAudioQuality(quality: String) {
        prefsRepository.setAudioQuality(quality)
    }
