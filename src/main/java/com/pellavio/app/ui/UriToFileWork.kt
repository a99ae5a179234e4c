package com.pellavio.app.ui

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal fun MainViewModel.uriToFileWork(mediaType: String, uri: Uri): File? {
    return try {
        // Any other media type gets jpg.
        val ext = when (mediaType) { "video" -> "mp4"; "audio" -> "m4a"; else -> "jpg" }
        // A random UUID name keeps concurrent uploads in the cache dir apart.
        val file = File(context.cacheDir, "upload_${UUID.randomUUID()}.$ext")
        // If the content resolver yields no stream, the (empty) target file is still returned.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        file
    } catch (e: Exception) { null }
}
