/*
 * Turns a horizontal pointer position into a fraction of the track and seeks there, updating the
 * player, progress and currentSec together on the first touch and on each drag movement.
 */
package com.pellavio.app.ui.screens

import androidx.annotation.OptIn
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

// Seeks to the tapped position, then keeps seeking while the pointer is dragged.
@OptIn(UnstableApi::class)
internal suspend fun AwaitPointerEventScope.handleSeekGesture(
    exoPlayer: ExoPlayer,
    isPrepared: MutableState<Boolean>,
    progress: MutableState<Float>,
    currentSec: MutableState<Int>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // The down event is awaited first, so an unprepared player or an unknown or zero duration
    // simply ends this gesture.
    if (!isPrepared.value) return
    val duration = exoPlayer.duration
    if (duration <= 0) return
    fun seekToOffset(offset: Offset) {
        // Clamping pins drags past either edge to start or end; e.g. x=150 on a 300 px width of a
        // 60000 ms track seeks to 30000 ms and sets currentSec to 30.
        val newProgress = (offset.x / size.width).coerceIn(0f, 1f)
        val newPosition = (duration * newProgress).toLong()
        exoPlayer.seekTo(newPosition)
        progress.value = newProgress
        currentSec.value = (newPosition / 1000).toInt()
    }
    seekToOffset(down.position)
    drag(down.id) { change ->
        change.consume()
        seekToOffset(change.position)
    }
}
