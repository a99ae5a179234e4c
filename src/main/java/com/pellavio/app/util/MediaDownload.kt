package com.pellavio.app.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt ein Medium aus einem Chat über den Download-Manager in den Download-Ordner (Unterordner
 * "Lethe"); der Name ist der letzte Teil der URL. Gibt false zurück, wenn nichts eingereiht wurde.
 */
suspend fun downloadMedia(context: Context, url: String): Boolean {
    val name = url.substringBefore('?').substringAfterLast('/').ifBlank { "medium_${System.currentTimeMillis()}" }
    val queued = withContext(Dispatchers.IO) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Lethe/$name")
            context.getSystemService(DownloadManager::class.java)?.enqueue(request) ?: return@withContext false
            true
        } catch (_: Exception) {
            false
        }
    }
    withContext(Dispatchers.Main) {
        Toast.makeText(context, if (queued) "Download gestartet" else "Download fehlgeschlagen", Toast.LENGTH_SHORT).show()
    }
    return queued
}
