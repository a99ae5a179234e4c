/*
 * Ends a Compose disposable effect by detaching one listener from its ExoPlayer.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class LoopListenerDisposable(
    private val player: ExoPlayer,
    private val loopListener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        // Otherwise the listener keeps receiving player events after disposal.
        player.removeListener(loopListener)
    }
}
