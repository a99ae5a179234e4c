/*
 * Downloads one message's media file into a per-contact folder under the app cache. A semaphore
 * limits how many downloads run at once. Any failure is logged and swallowed. The finally block
 * always releases the permit and removes the URL from the in-progress set.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.MessageItemResponse
import okhttp3.Request
import timber.log.Timber

internal suspend fun MainViewModel.enqueueMediaDownload(
    msg: MessageItemResponse,
    url: String,
    contactId: String
) {
    // Suspends until a permit is free. The finally block releases it even on failure, so no permit
    // leaks.
    mediaDownloadSemaphore.acquire()
    try {
        Timber.tag("MediaQueue").d("Download gestartet: ${msg.mediaType} ${msg.id}")
        val request = Request.Builder().url(url).build()
        mediaHttpClient.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            response.body?.let { body ->
                val ext = when (msg.mediaType) {
                    "audio" -> ".aac"
                    "video" -> ".mp4"
                    else    -> ".bin"
                }
                val baseDir = java.io.File(context.cacheDir, "media_cache")
                val dir = java.io.File(context.cacheDir, "media_cache/$contactId")
                val file = java.io.File(dir, "${msg.id}$ext")
                // Rejects a contactId or msg.id whose ".." or separators would resolve outside
                // media_cache, e.g. contactId "../x".
                if (isWithinDir(baseDir, dir) && isWithinDir(baseDir, file)) {
                    dir.mkdirs()
                    file.outputStream().use { out -> body.byteStream().use { inp -> inp.copyTo(out) } }
                    Timber.tag("MediaQueue").d("Download fertig: ${msg.mediaType} ${msg.id} (${file.length()/1024}KB)")
                } else {
                    Timber.tag("MediaQueue").w("Ungültiger Cache-Pfad: ${msg.id}")
                }
            }
        }
        }
    } catch (e: Exception) {
        Timber.tag("MediaQueue").w("Download fehlgeschlagen: ${msg.id} - ${e.message}")
    } finally {
        // Clearing the URL here, whatever the outcome, lets the same URL be enqueued again later.
        mediaDownloadInProgress.remove(url)
        mediaDownloadSemaphore.release()
    }
}

/**
 * Both paths are canonicalised before the check. Path.startsWith compares whole name elements, so
 * "media_cache2" does not count as inside "media_cache".
 */
private fun isWithinDir(base: java.io.File, target: java.io.File): Boolean {
    val basePath = base.canonicalFile.toPath()
    return target.canonicalFile.toPath().startsWith(basePath)
}
