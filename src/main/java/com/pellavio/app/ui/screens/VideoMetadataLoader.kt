/*
 * Fills in pixel dimensions for the primary media. Images read only their header through
 * BitmapFactory, and videos read their metadata through MediaMetadataRetriever. Images also get a
 * 30 s duration with a 0–4 s trim, but only while no duration is set.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Loads intrinsic dimensions for a [Uri]; images also get a default duration and trim. */
internal fun loadVideoMetadata(
    context: Context,
    uri: Uri,
    primaryIsImage: MutableState<Boolean>,
    videoWidthPx: MutableIntState,
    videoHeightPx: MutableIntState,
    videoDurationMs: MutableLongState,
    trimStartMs: MutableLongState,
    trimEndMs: MutableLongState,
) {
    if (primaryIsImage.value) {
        try {
            // inJustDecodeBounds reads only the header into outWidth and outHeight, without
            // allocating pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            // A failed decode leaves the outputs at -1, which is clamped to 0 here.
            videoWidthPx.value = options.outWidth.coerceAtLeast(0)
            videoHeightPx.value = options.outHeight.coerceAtLeast(0)
        } catch (_: Exception) { }
        // Checking for 0 means a repeat call keeps an existing duration and trim.
        if (videoDurationMs.value == 0L) {
            videoDurationMs.value = 30_000L
            trimStartMs.value = 0L
            trimEndMs.value = 4_000L
        }
    } else {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // A missing key or non-numeric text gives 0.
            videoWidthPx.value  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            videoHeightPx.value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
        } catch (_: Exception) {
            videoWidthPx.value = 0
            videoHeightPx.value = 0
        } finally { retriever.release() }
    }
}
