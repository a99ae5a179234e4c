/*
 * Tears down one circle video when its Compose effect is disposed. It detaches the end listener,
 * calls the coordinator's endPriority and then release for circleId, and releases the player last.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class CircleVideoDisposable(
    private val circlePlayer: ExoPlayer,
    private val endListener: Player.Listener,
    private val circleId: String
) : DisposableEffectResult {
    override fun dispose() {
        circlePlayer.removeListener(endListener)
        CircleVideoPreviewCoordinator.endPriority(circleId)
        CircleVideoPreviewCoordinator.release(circleId)
        circlePlayer.release()
    }
}
