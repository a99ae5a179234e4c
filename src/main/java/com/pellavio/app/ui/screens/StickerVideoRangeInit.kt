/*
 * Seeds the range-selection state from a known video length, loads a preview frame and moves to
 * the RANGE_SELECT phase.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.math.min

internal fun initVideoRange(
    durationMs: Long,
    context: Context,
    uri: Uri,
    videoDurationMs: MutableLongState,
    rangeDurationMs: MutableFloatState,
    rangeStartMs: MutableFloatState,
    sourceBitmap: MutableState<Bitmap?>,
    phase: MutableState<CreatorPhase>
) {
    videoDurationMs.longValue = durationMs
    // The default range is 3000 ms, capped by the video length. For example, a 1200 ms clip gives
    // a 1200 ms range.
    rangeDurationMs.floatValue = min(3000f, durationMs.toFloat())
    rangeStartMs.floatValue = 0f
    sourceBitmap.value = getVideoFrameBitmap(context, uri, 0, 480)
    phase.value = CreatorPhase.RANGE_SELECT
}
