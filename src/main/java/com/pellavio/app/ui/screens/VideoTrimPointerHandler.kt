/*
 * Turns drags on the trim timeline into new trim start and end times, reported through the
 * callbacks held in the State objects, which are read at call time so the latest ones are used.
 * Each gesture hit-tests the touch against both handles and the selection body, picks one mode and
 * keeps it until the finger lifts. Each move converts its pixel delta to milliseconds and clamps
 * the result. The clamped trim is reported and the player seeks to the edge that moved. Drag start
 * and end callbacks bracket each accepted gesture.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Pointer-input handler for the video trim timeline: drags the start handle,
 * the end handle or the whole selection.
 */
internal class VideoTrimPointerHandler(
    private val latestDuration: State<Long>,
    private val latestTrimStart: State<Long>,
    private val latestTrimEnd: State<Long>,
    private val latestOnDragStart: State<() -> Unit>,
    private val latestOnDragEnd: State<() -> Unit>,
    private val barWidthPx: MutableFloatState,
    private val latestOnTrimChange: State<(Long, Long) -> Unit>,
    private val latestOnSeekTo: State<(Long) -> Unit>,
) {
    suspend fun invoke(scope: PointerInputScope) {

        with(scope) {
            fun msToX(ms: Long, duration: Long, width: Float): Float {
                return ms.toFloat() / duration * width
            }
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                val w = barWidthPx.floatValue
                val d = latestDuration.value
                // Width and duration are sampled once per gesture. A zero value would make msToX
                // divide by zero, so the gesture is dropped after the touch lands.
                if (w <= 0f || d <= 0L) return@awaitEachGesture
                val downX = down.position.x
                val startSnap = latestTrimStart.value
                val endSnap   = latestTrimEnd.value

                val startPx = msToX(startSnap, d, w)
                val endPx   = msToX(endSnap, d, w)
                // The hit zone reaches this many pixels to each side of a handle. Start is tested
                // first, so it wins when the two handles overlap.
                val hitPx = 80f

                val onStart = abs(downX - startPx) < hitPx
                val onEnd   = !onStart && abs(downX - endPx) < hitPx
                // The body counts only between the handles and outside both handle zones.
                val onBody  = !onStart && !onEnd && downX in startPx..endPx

                if (!onStart && !onEnd && !onBody) return@awaitEachGesture

                latestOnDragStart.value()

                // Track trim values locally so subsequent moves are relative to the
                // CURRENT position, not the stale gesture-start snapshot.
                var curStart = startSnap
                var curEnd   = endSnap

                drag(down.id) { change ->
                    val deltaX = change.position.x - change.previousPosition.x
                    // Example: with w = 1000 and d = 60000, a 10 px move gives 600 ms. The
                    // conversion truncates toward zero, so sub-millisecond moves are lost.
                    val deltaMs = (deltaX / w * d).toLong()
                    when {
                        onStart -> {
                            val minSelMs = 1_000L
                            val maxSelMs = 60_000L
                            // Keeps the selection between 1 s and 60 s long and the start at or
                            // above zero. Example: with curEnd = 30000, start stays within
                            // 0..29000.
                            val newStart = (curStart + deltaMs).coerceIn(
                                (curEnd - maxSelMs).coerceAtLeast(0L),
                                (curEnd - minSelMs).coerceAtLeast(0L)
                            )
                            latestOnTrimChange.value(newStart, curEnd)
                            latestOnSeekTo.value(newStart)
                            curStart = newStart
                        }
                        onEnd -> {
                            val minSelMs = 1_000L
                            val maxSelMs = 60_000L
                            // Mirrors the start rule, and the end is also capped at the duration.
                            val newEnd = (curEnd + deltaMs).coerceIn(
                                (curStart + minSelMs).coerceAtMost(d),
                                (curStart + maxSelMs).coerceAtMost(d)
                            )
                            latestOnTrimChange.value(curStart, newEnd)
                            latestOnSeekTo.value(newEnd)
                            curEnd = newEnd
                        }
                        onBody -> {
                            val currentWidth = curEnd - curStart
                            // Moving the body keeps its width and keeps it inside 0..d.
                            val newStart = (curStart + deltaMs).coerceIn(0L, d - currentWidth)
                            val newEnd   = newStart + currentWidth
                            latestOnTrimChange.value(newStart, newEnd)
                            latestOnSeekTo.value(newStart)
                            curStart = newStart
                            curEnd   = newEnd
                        }
                    }
                }
                // Reached when drag returns, whether the pointer lifted or was cancelled. Gestures
                // that missed every zone never get here.
                latestOnDragEnd.value()
            }
        }
    }
}
