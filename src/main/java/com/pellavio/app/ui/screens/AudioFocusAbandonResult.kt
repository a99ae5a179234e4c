/*
 * Disposal handle for an effect: when disposed, it abandons the given AudioFocusRequest through
 * the AudioManager it was built with.
 */
package com.pellavio.app.ui.screens

import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult

private class AudioFocusAbandonResult(
    private val audioManager: AudioManager,
    private val audioFocusRequest: AudioFocusRequest
) : DisposableEffectResult {
    override fun dispose() {
        audioManager.abandonAudioFocusRequest(audioFocusRequest)
    }
}
