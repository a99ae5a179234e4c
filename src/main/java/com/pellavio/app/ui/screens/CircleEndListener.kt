/*
 * Handles a circle video reaching its end. An expanded player pauses and shows a repeat option. An
 * inline preview is marked done, stopped and released through CircleVideoPreviewCoordinator.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class CircleEndListener(
    private val circlePlayer: ExoPlayer,
    private val circleId: String,
    private val isExpanded: MutableState<Boolean>,
    private val showRepeat: MutableState<Boolean>,
    private val previewDone: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            if (isExpanded.value) {
                showRepeat.value = true
                // Only pauses. The player is neither stopped nor released here, so a repeat can
                // play it again.
                circlePlayer.playWhenReady = false
            } else {
                previewDone.value = true
                circlePlayer.playWhenReady = false
                try {
                    // Any exception from stop is swallowed, so the release below still runs.
                    circlePlayer.stop()
                } catch (_: Exception) {
                }
                CircleVideoPreviewCoordinator.release(circleId)
            }
        }
    }
}
