package com.pellavio.app.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

// Quick Share for all media types
internal suspend fun quickShareMediaFile(url: String, mediaType: String?, context: android.content.Context): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            // Last path segment without the query, e.g. "/m/photo.JPG?x=1" gives "photo.JPG" and
            // ext "jpg".
            val filename = url.substringAfterLast('/').substringBefore('?')
            val ext = filename.substringAfterLast('.', "").lowercase()
            // A MIME type known for the file extension wins; mediaType is used only when there is
            // no extension or it is unknown.
            val mimeType = (if (ext.isNotEmpty()) {
                android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            } else null) ?: when (mediaType) {
                "image" -> "image/*"
                "sticker" -> "image/*"
                "video" -> "video/*"
                "audio", "audio_music" -> "audio/*"
                "pdf", "document", "file" -> "application/pdf"
                "gif" -> "image/gif"
                "multi_image" -> "image/*"
                else -> "application/octet-stream"
            }
            // A name without a dot gets an extension derived from the MIME type, and a blank name
            // gets a timestamp base.
            val finalFilename = if (filename.contains('.') && filename.isNotBlank()) filename else {
                val mimeType2 = mimeType
                val guessedExt = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType2)
                val base = if (filename.isBlank()) "media_${System.currentTimeMillis()}" else filename
                if (guessedExt != null) "$base.$guessedExt" else "$base.bin"
            }
            val dir = java.io.File(context.cacheDir, "quickshare")
            dir.mkdirs()
            // Files with the same name in the cache folder are overwritten.
            val file = java.io.File(dir, finalFilename)
            // Relative paths are resolved against the media server
            val fullUrl = if (url.startsWith("http")) url else "https://media-host.example$url"
            val conn = (java.net.URL(fullUrl).openConnection() as java.net.HttpURLConnection)
            conn.connectTimeout = 15000; conn.readTimeout = 30000
            conn.inputStream.use { inp -> file.outputStream().use { out -> inp.copyTo(out) } }
            conn.disconnect()
            // FileProvider throws if this authority or folder is not configured; the catch turns
            // that into false.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file)
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    setType(mimeType)
                    putExtra(android.content.Intent.EXTRA_STREAM, uri)
                    // Lets the receiving app read the content URI.
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(
                    android.content.Intent.createChooser(shareIntent, "Quick Share")
                )
            }
            true
        } catch (e: Exception) {
            Timber.e(e, "quickShareMediaFile failed"); false
        }
    }
}
