/*
 * Copies a texture Uri into the cache directory on the IO dispatcher and returns the new file.
 */
package com.pellavio.app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend inline fun copyToTexFile(viewModel: MainViewModel, texName: String, textureUri: Uri): File = withContext(Dispatchers.IO) {
    // Only the last path segment of texName is kept, prefixed with the current time in
    // milliseconds.
    val texFile = File(viewModel.context.cacheDir, "tex_${System.currentTimeMillis()}_${File(texName).name}")
    // A null stream skips the copy and leaves the file unwritten.
    viewModel.context.contentResolver.openInputStream(textureUri)?.use { input ->
        texFile.outputStream().use { output -> input.copyTo(output) }
    }
    texFile
}
