/*
 * While the playing flag stays true, refreshes the progress fraction and elapsed whole seconds
 * from the player every 80 ms.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

private suspend fun pollAudioProgress(
    exoPlayer: ExoPlayer,
    isPlayingState: MutableState<Boolean>,
    progressState: MutableState<Float>,
    currentSecState: MutableState<Int>
) {
    // The flag is checked only before each delay, so one more update can follow after it turns
    // false.
    while (isPlayingState.value) {
        delay(80)
        val d = exoPlayer.duration
        if (d > 0) {
            val position = exoPlayer.currentPosition
            // For example, 30000 ms of 120000 ms gives 0.25.
            progressState.value = position.toFloat() / d
            currentSecState.value = (position / 1000).toInt()
        }
    }
}
