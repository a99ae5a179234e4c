/*
 * Disposal handle that removes the listener before releasing the player, so teardown happens with
 * the listener already detached.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class ExoPlayerReleaseResult(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
