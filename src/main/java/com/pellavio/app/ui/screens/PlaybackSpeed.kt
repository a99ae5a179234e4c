/*
 * Pushes the stored speed into the player's playback parameters; before preparation nothing
 * happens, so the speed is applied only on a call made after that.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

internal fun applyPlaybackSpeed(
    exoPlayer: ExoPlayer,
    isPrepared: MutableState<Boolean>,
    playbackSpeed: MutableState<Float>,
) {
    if (!isPrepared.value) return
    exoPlayer.playbackParameters = PlaybackParameters(playbackSpeed.value)
}
