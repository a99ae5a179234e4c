/*
 * Polls the player every 100 ms while it plays and no drag is active, turns its clip-relative
 * position into a position on the full video, and loops the clip near its end.
 */
package com.pellavio.app.ui.screens

suspend fun trackVideoStatusTabPosition(
    exoPlayer: androidx.media3.exoplayer.ExoPlayer,
    isPlaying: androidx.compose.runtime.MutableState<Boolean>,
    isDragging: androidx.compose.runtime.MutableState<Boolean>,
    trimStartMs: androidx.compose.runtime.MutableLongState,
    trimEndMs: androidx.compose.runtime.MutableLongState,
    currentPositionMs: androidx.compose.runtime.MutableLongState
) {
    while (isPlaying.value && !isDragging.value) {
        if (!isDragging.value) {
            // Adding trimStartMs maps the clip position onto the full video: a start of 2000 with
            // the player at 500 gives 2500.
            val pos = trimStartMs.longValue + exoPlayer.currentPosition
            val coerced = pos.coerceIn(trimStartMs.longValue, trimEndMs.longValue)
            currentPositionMs.longValue = coerced
            val clipDuration = (trimEndMs.longValue - trimStartMs.longValue).coerceAtLeast(1L)
            // Loop back to the clip start just before the trimmed end is reached
            if (exoPlayer.currentPosition >= clipDuration - 150 && exoPlayer.isPlaying) {
                // Position 0 is the clip start, because the played item is the clipped range.
                exoPlayer.seekTo(0)
                currentPositionMs.longValue = trimStartMs.longValue
            }
        }
        kotlinx.coroutines.delay(100L)
    }
}
