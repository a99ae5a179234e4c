/*
 * Serves as a DisposableEffect result that abandons the given audio focus request when Compose
 * disposes the effect.
 */
package com.pellavio.app.ui.screens

import android.media.AudioFocusRequest
import android.media.AudioManager

import androidx.compose.runtime.DisposableEffectResult

class AudioFocusRelease(
    private val focusAudioManager: AudioManager,
    private val focusRequest: AudioFocusRequest,
) : DisposableEffectResult {

    override fun dispose() {
        focusAudioManager.abandonAudioFocusRequest(focusRequest)
    }
}
