/*
 * Removes a player listener when its Compose effect is disposed, leaving the player itself
 * running.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// DisposableEffectResult for player listener cleanup
class SparksPagePlayListenerDisposable(
    private val player: ExoPlayer,
    private val playListener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        // Only the exact listener instance passed in is removed, and any other listeners stay
        // attached.
        player.removeListener(playListener)
    }
}
