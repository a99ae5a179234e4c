/*
 * Releases the wrapped ExoPlayer when the DisposableEffect that returned this result is disposed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class AudioPlayerDisposable(private val audioPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        audioPlayer.release()
    }
}
