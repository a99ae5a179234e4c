/*
 * Handles one press-and-drag gesture. It waits for a first down even if that down was already
 * consumed, then sends a new offset to the latest callback on every move.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Moves the offset by the horizontal drag distance as a fraction of the bar width,
 * kept within [0, 1 - windowFrac].
 */
internal suspend fun AwaitPointerEventScope.sparkMusicSyncDrag(
    barWidthPx: MutableFloatState,
    windowFrac: Float,
    latestOffset: State<Float>,
    latestOnChange: State<(Float) -> Unit>
) {
    val w = barWidthPx.floatValue
    // An unmeasured bar (width zero or less) ends the gesture at once and avoids dividing by zero.
    if (w <= 0f) return
    val down = awaitFirstDown(requireUnconsumed = false)
    drag(down.id) { change ->
        val dx = change.position.x - change.previousPosition.x
        val dFrac = dx / w
        // For example, a 200px bar and a 20px move add 0.1 to the offset the caller last stored.
        val newOffset = (latestOffset.value + dFrac)
            .coerceIn(0f, 1f - windowFrac)
        latestOnChange.value(newOffset)
    }
}
