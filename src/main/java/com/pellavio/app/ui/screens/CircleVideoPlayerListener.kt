/*
 * Mirrors the player's playing state into isCirclePlaying. On a playback error it stops the player
 * and tells the coordinator about circleId.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class CircleVideoPlayerListener(
    private val isCirclePlaying: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val circleId: String,
    private val isExpanded: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isCirclePlaying.value = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        isCirclePlaying.value = false
        // Any exception from stopping is caught, so the coordinator below is still notified.
        try {
            player.playWhenReady = false
            player.stop()
        } catch (e: Exception) {
        }
        // An expanded circle only ends its priority, while a collapsed one calls release instead.
        if (isExpanded.value) {
            CircleVideoPreviewCoordinator.endPriority(circleId)
        } else {
            CircleVideoPreviewCoordinator.release(circleId)
        }
    }
}
