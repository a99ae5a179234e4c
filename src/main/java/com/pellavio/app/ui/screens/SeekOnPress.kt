package com.pellavio.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Handles a tap or drag gesture on the quoted audio preview bar: seeks the
 * MediaPlayer to the tapped / dragged position and updates [progress] immediately.
 */
internal suspend fun AwaitPointerEventScope.seekOnPress(
    isPrepared: MutableState<Boolean>,
    mediaPlayer: MediaPlayer,
    progress: MutableState<Float>,
) {
    // Also accepts a press that another handler has already consumed.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Presses before preparation are ignored and do not seek.
    if (!isPrepared.value) return
    // Maps x to a 0..1 fraction of the bar width: x = 150 on a 300 px bar seeks to half the
    // duration.
    val seekTo: (Offset) -> Unit = { offset ->
        val target = (offset.x / size.width).coerceIn(0f, 1f)
        mediaPlayer.seekTo((mediaPlayer.duration * target).toInt())
        progress.value = target
    }
    seekTo(down.position)
    drag(down.id) { change ->
        change.consume()
        seekTo(change.position)
    }
}
