/*
 * Loads a video's thumbnail from the media cache, then a sibling "_thumb.jpg" over HTTP, then a
 * frame of the video, stopping at the first that works, and publishes it or marks the URL failed.
 * Thumbnails from HTTP or the video are scaled to 320 px wide and saved to the media cache.
 */
package com.pellavio.app.ui

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Request

/**
 * Загрузка превью видео: семафор, кэш, сеть или MediaMetadataRetriever с таймаутом.
 */
internal suspend fun MainViewModel.loadVideoThumbnailBlock(url: String) {
        thumbnailSemaphore.acquire()
        try {
            val cachedFile = mediaCache.getVideoThumbnailFile(url)
            if (cachedFile != null) {
                val thumb = decodeSampledBitmapFromFile(cachedFile.absolutePath, 320)
                if (thumb != null) {
                    val scaled = scaleBitmapToMaxWidth(thumb, 320)
                    _videoThumbnailCache.put(url, scaled)
                    // A fresh map copy gives observers a new value, and success also clears any
                    // earlier failure for this URL.
                    _videoThumbnailMap.value = _videoThumbnailCache.snapshot().toMap()
                    _failedThumbnailUrls.value = _failedThumbnailUrls.value - url
                    return
                }
            }
            // For example ".../clip.mp4" becomes ".../clip_thumb.jpg"; a URL with no dot just gets
            // the suffix appended.
            val thumbUrl = url.substringBeforeLast(".") + "_thumb.jpg"
            var bitmap = runCatching {
                val request = Request.Builder().url(thumbUrl).header("User-Agent", "LetheApp/1.0").build()
                thumbHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                }
            }.getOrNull()
            if (bitmap == null) {
                // Runs when the HTTP thumbnail is missing, unsuccessful or undecodable; after
                // 20000 ms the result is null and the URL counts as failed.
                bitmap = withTimeoutOrNull(20000) {
                    runCatching {
                        runInterruptible(Dispatchers.IO) {
                            val retriever = MediaMetadataRetriever()
                            try {
                                retriever.setDataSource(url, mapOf("User-Agent" to "LetheApp/1.0"))
                                // API 27 and later decode a frame bounded to 320x320; older
                                // versions return a full-size frame that is scaled below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                    retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 320)
                                } else {
                                    retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                                }
                            } finally {
                                retriever.release()
                            }
                        }
                    }.getOrNull()
                }
            }
            if (bitmap != null) {
                val scaled = scaleBitmapToMaxWidth(bitmap, 320)
                // Recycled only when scaling made a new bitmap, because the scaled one is what
                // gets cached.
                if (bitmap !== scaled) bitmap.recycle()
                mediaCache.saveVideoThumbnail(url, scaled)
                _videoThumbnailCache.put(url, scaled)
                _videoThumbnailMap.value = _videoThumbnailCache.snapshot().toMap()
                _failedThumbnailUrls.value = _failedThumbnailUrls.value - url
            } else {
                _failedThumbnailUrls.value = _failedThumbnailUrls.value + url
            }
        } finally {
            // Runs on every exit, including the cache-hit return, so the in-progress entry is
            // cleared and the permit is freed.
            thumbnailInProgress.remove(url)
            thumbnailSemaphore.release()
        }
}
