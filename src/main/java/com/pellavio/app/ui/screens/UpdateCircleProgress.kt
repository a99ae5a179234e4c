/*
 * Loops until its coroutine is cancelled, copying the player's position into progress as a
 * fraction every 40 ms.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

private suspend fun updateCircleProgress(
    circlePlayer: ExoPlayer,
    isDragging: MutableState<Boolean>,
    progress: MutableState<Float>
) {
    while (true) {
        val dur = circlePlayer.duration
        // Skipped while the duration is non-positive or a drag is in progress, so a drag is not
        // overwritten; 3000 of 12000 ms gives 0.25.
        if (dur > 0 && !isDragging.value) progress.value =
            (circlePlayer.currentPosition.toFloat() / dur).coerceIn(0f, 1f)
        delay(40)
    }
}
