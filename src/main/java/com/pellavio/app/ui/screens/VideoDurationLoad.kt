/*
 * Reads a video's length on the caller's dispatcher, then applies it to the shared range state
 * through initVideoRange.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadVideoDuration(
    context: Context,
    uri: Uri,
    videoDurationMs: MutableLongState,
    rangeDurationMs: MutableFloatState,
    rangeStartMs: MutableFloatState,
    sourceBitmap: MutableState<Bitmap?>,
    phase: MutableState<CreatorPhase>
) {
    val durationMs = getVideoDurationMs(context, uri)
    // Compose state is written on the main thread. The first-frame decode inside initVideoRange
    // also runs there.
    withContext(Dispatchers.Main) {
        initVideoRange(
            durationMs,
            context,
            uri,
            videoDurationMs,
            rangeDurationMs,
            rangeStartMs,
            sourceBitmap,
            phase
        )
    }
}
