/*
 * Copies the bytes behind a content URI into a cache file and returns the byte count.
 */
package com.pellavio.app.ui

import android.net.Uri
import java.io.File

suspend fun MainViewModel.copyTrackToCache(uri: Uri, cacheFile: File): Long? {
    context.contentResolver.openInputStream(uri)?.use { input ->
        cacheFile.outputStream().use { output -> return input.copyTo(output) }
    }
    // Reached only when the resolver opens no stream, so nothing was copied.
    return null
}
