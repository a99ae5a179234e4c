/*
 * Grabs a video's first sync frame, scales it through scaleBitmapToMaxWidth with 320, caches it
 * under the client id and republishes the cache; any throwable becomes a failed Result.
 */
package com.pellavio.app.ui

import android.media.MediaMetadataRetriever
import java.io.File

private fun MainViewModel.generateVideoThumbnail(file: File, clientId: String): Result<Unit> = try {
    val retriever = MediaMetadataRetriever()
    val raw = try {
        retriever.setDataSource(file.absolutePath)
        retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } finally {
        // The retriever is released even when setDataSource or frame extraction throws.
        retriever.release()
    }
    if (raw != null) {
        val scaled = scaleBitmapToMaxWidth(raw, 320)
        // Only a replaced original is recycled, since scaled may be the same bitmap as raw.
        if (raw !== scaled) raw.recycle()
        _videoThumbnailCache.put(clientId, scaled)
        // A new map is built from the whole cache snapshot on every call.
        _videoThumbnailMap.value = buildMap { putAll(_videoThumbnailCache.snapshot()) }
    }
    Result.success(Unit)
} catch (e: Throwable) {
    Result.failure(e)
}
