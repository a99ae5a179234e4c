/*
 * Copies a content URI into a cache file, returning bytes copied, or null if no input stream
 * opens.
 */
package com.pellavio.app.ui

import android.net.Uri
import java.io.File

internal fun MainViewModel.copyUriToFile(uri: Uri, cacheFile: File): Long? {
    context.contentResolver.openInputStream(uri)?.use { input ->
        cacheFile.outputStream().use { output ->
            return input.copyTo(output)
        }
    }
    return null
}
