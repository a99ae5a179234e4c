/*
 * Runs sparkMusicSyncDrag once for each gesture on the music sync strip. It passes State holders
 * instead of plain values, so each gesture reads the current offset and change callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/** Handles drag gestures on the music sync strip. */
internal suspend fun PointerInputScope.sparkMusicSyncStripGestures(
    barWidthPx: MutableFloatState,
    windowFrac: Float,
    latestOffset: State<Float>,
    latestOnChange: State<(Float) -> Unit>,
) {
    awaitEachGesture {
        sparkMusicSyncDrag(barWidthPx, windowFrac, latestOffset, latestOnChange)
    }
}
