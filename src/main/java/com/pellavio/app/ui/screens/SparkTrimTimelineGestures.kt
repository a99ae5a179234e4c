/*
 * Loops over gestures on the trim timeline and hands each one to sparkTrimTimelineGesture with the
 * same State holders and bar-width state. Values are read through State at the start of each
 * gesture, so an updated duration, trim bounds or callbacks take effect without restarting this
 * loop.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/** Runs the trim handle / trim window drag handling for each pointer gesture. */
internal suspend fun PointerInputScope.sparkTrimTimelineGestures(
    latestDuration: State<Long>,
    latestTrimStart: State<Long>,
    latestTrimEnd: State<Long>,
    latestOnDragStart: State<() -> Unit>,
    latestOnDragEnd: State<() -> Unit>,
    barWidthPx: MutableFloatState,
    latestOnTrimChange: State<(startMs: Long, endMs: Long) -> Unit>,
    latestOnSeekTo: State<(Long) -> Unit>,
) {
    // awaitEachGesture waits for every pointer to lift before the next gesture starts, even when
    // the handler returns early on an ignored press.
    awaitEachGesture {
        sparkTrimTimelineGesture(
            latestDuration,
            latestTrimStart,
            latestTrimEnd,
            latestOnDragStart,
            latestOnDragEnd,
            barWidthPx,
            latestOnTrimChange,
            latestOnSeekTo,
        )
    }
}
