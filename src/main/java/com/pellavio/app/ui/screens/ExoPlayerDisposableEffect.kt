/*
 * Wraps an ExoPlayer as a Compose DisposableEffectResult, so disposing the effect releases that
 * player.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposableEffect(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    /**
     * Immediately call this effect's disposal logic.
     */
    override fun dispose() {
        exoPlayer.release()
    }
}
