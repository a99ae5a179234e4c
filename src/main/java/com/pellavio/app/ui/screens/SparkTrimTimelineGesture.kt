/*
 * Handles one pointer gesture on a trim timeline. On press it decides whether the finger is on the
 * start handle, the end handle or inside the selected window, then drags that part by turning
 * pixel deltas into milliseconds. Local copies of the trim bounds are updated on every move and
 * reported through the trim-change and seek callbacks, between one drag-start and one drag-end
 * call.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.sparkTrimTimelineGesture(
    latestDuration: State<Long>,
    latestTrimStart: State<Long>,
    latestTrimEnd: State<Long>,
    latestOnDragStart: State<() -> Unit>,
    latestOnDragEnd: State<() -> Unit>,
    barWidthPx: MutableFloatState,
    latestOnTrimChange: State<(startMs: Long, endMs: Long) -> Unit>,
    latestOnSeekTo: State<(Long) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val w = barWidthPx.floatValue
    val durationMs = latestDuration.value
    // A zero-width bar or zero duration ends the gesture without handling the press, which also
    // keeps msToX from dividing by zero.
    if (w <= 0f || durationMs <= 0L) return

    fun msToX(ms: Long, w: Float) = ms.toFloat() / durationMs * w

    val downX = down.position.x
    val trimStartMs = latestTrimStart.value
    val trimEndMs = latestTrimEnd.value
    val startX = msToX(trimStartMs, w)
    val endX = msToX(trimEndMs, w)
    // Handles are hit within 80 px, and start wins when both are in range. For example, with start
    // at x=100 and end at x=150, a press at x=120 picks start.
    val nearStart = abs(downX - startX) < 80f
    val nearEnd = !nearStart && abs(downX - endX) < 80f
    val inside = !nearStart && !nearEnd && downX in startX..endX
    // A press outside the window and away from both handles is ignored, and no drag callbacks
    // fire.
    if (!nearStart && !nearEnd && !inside) return

    latestOnDragStart.value.invoke()
    var localTrimStart = trimStartMs
    var localTrimEnd = trimEndMs
    drag(down.id) { change ->
        val deltaX = change.position.x - change.previousPosition.x
        // Each event converts its own delta. With w=1000 px and a 60,000 ms duration, 10 px
        // becomes 600 ms; toLong drops the fraction.
        val deltaMs = (deltaX / w * durationMs).toLong()
        when {
            nearStart -> {
                // Start stays between 1 s and 60 s before end and never goes below 0.
                val newStart = (localTrimStart + deltaMs).coerceIn(
                    maxOf(0L, localTrimEnd - 60_000L),
                    localTrimEnd - 1_000L,
                )
                localTrimStart = newStart
                latestOnTrimChange.value.invoke(localTrimStart, localTrimEnd)
                latestOnSeekTo.value.invoke(localTrimStart)
            }
            nearEnd -> {
                // End stays between 1 s and 60 s after start and never goes past the duration.
                val newEnd = (localTrimEnd + deltaMs).coerceIn(
                    localTrimStart + 1_000L,
                    minOf(localTrimStart + 60_000L, durationMs),
                )
                localTrimEnd = newEnd
                latestOnTrimChange.value.invoke(localTrimStart, localTrimEnd)
                latestOnSeekTo.value.invoke(localTrimEnd)
            }
            inside -> {
                val len = localTrimEnd - localTrimStart
                // The window keeps its length and is clamped so that it stays within 0 to
                // duration.
                localTrimStart = (localTrimStart + deltaMs).coerceIn(0L, durationMs - len)
                localTrimEnd = localTrimStart + len
                latestOnTrimChange.value.invoke(localTrimStart, localTrimEnd)
                latestOnSeekTo.value.invoke(localTrimStart)
            }
        }
    }
    latestOnDragEnd.value.invoke()
}
