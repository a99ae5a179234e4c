/*
 * Downloads a status video once into the app cache directory and records its local path in
 * statusVideoLocalCache under the status id. An existing file is reused without a download, and
 * failures are only logged, so callers never see an exception.
 */
package com.pellavio.app.ui

import java.io.File
import java.io.FileOutputStream

import okhttp3.Request

import timber.log.Timber

// ═══════════════════════════════════════════════════════════════════════
// Status-Video Lokal-Cache
// Video wird heruntergeladen und unter cacheDir/status_videos abgelegt.
// ═══════════════════════════════════════════════════════════════════════
private suspend fun MainViewModel.cacheStatusVideo(url: String, statusId: String) {
    try {
        val dir = File(context.cacheDir, "status_videos").apply { mkdirs() }
        // Dateiendung aus der URL ableiten (.mp4, .webm, ...)
        val ext = url.substringAfterLast('.').let { if (it.length <= 4) ".$it" else ".mp4" }
        val file = File(dir, "sv_$statusId$ext")
        if (file.exists()) {
            statusVideoLocalCache[statusId] = file.absolutePath
            return
        }
        val request = Request.Builder().url(url).build()
        val response = mediaHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            Timber.tag("LETHE_BG").w("Status-Video HTTP ${response.code}: $statusId")
            return
        }
        // The download goes into a '.part' file and is renamed afterwards, so the exists check
        // above never treats a half-written file as finished.
        val tmp = File(dir, "sv_$statusId$ext.part")
        response.body?.byteStream()?.use { input ->
            FileOutputStream(tmp).use { output -> input.copyTo(output) }
        }
        tmp.renameTo(file)
        if (file.exists() && file.length() > 0) {
            statusVideoLocalCache[statusId] = file.absolutePath
            Timber.tag("LETHE_BG").d("Status-Video gecacht: $statusId → ${file.absolutePath}")
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_BG").e(e, "Status-Video-Cache fehlgeschlagen: $statusId")
    }
}
