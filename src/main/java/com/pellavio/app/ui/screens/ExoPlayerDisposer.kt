package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases the player when the surrounding effect leaves composition. */
private class ExoPlayerDisposer(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // A released player cannot be used again. A new instance is needed afterwards.
        exoPlayer.release()
    }
}
