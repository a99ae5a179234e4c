/*
 * Lets the user scrub a circle video by dragging around it. Each touch point becomes a 0..1
 * fraction of one clockwise turn, which is stored in progress and used to seek the player.
 * isDragging marks the gesture as active. On drag end, the player seeks once more to the last
 * progress.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.atan2

private class CircleVideoDragHandler(
    private val isDragging: MutableState<Boolean>,
    private val circlePlayer: ExoPlayer,
    private val progress: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { isDragging.value = true },
            onDragEnd = {
                val dur = circlePlayer.duration
                if (dur > 0) circlePlayer.seekTo((progress.value * dur).toLong())
                isDragging.value = false
            },
            onDrag = { change, _ ->
                val cx = size.width / 2f
                val cy = size.height / 2f
                val dx = change.position.x - cx
                val dy = change.position.y - cy
                // Angle around the circle centre, 0° at the top, clockwise
                val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat() + 90f
                val normalized = (if (angle < 0) angle + 360f else angle) / 360f
                progress.value = normalized.coerceIn(0f, 1f)
                val dur = circlePlayer.duration
                if (dur > 0) circlePlayer.seekTo((progress.value * dur).toLong())
            }
        )
    }
}
