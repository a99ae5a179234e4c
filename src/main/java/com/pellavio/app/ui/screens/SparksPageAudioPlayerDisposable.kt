/*
 * Releases an optional audio player when the owning Compose effect leaves composition, and does
 * nothing when it is null.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// DisposableEffectResult for audio player disposal
class SparksPageAudioPlayerDisposable(
    private val audioPlayer: ExoPlayer?
) : DisposableEffectResult {
    override fun dispose() {
        audioPlayer?.release()
    }
}
