/*
 * Copies a Uri's content into a timestamped cache file on the IO dispatcher and returns it, even
 * when nothing could be read.
 */
package com.pellavio.app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend inline fun copyToTempFile(viewModel: MainViewModel, originalName: String, uri: Uri): File = withContext(Dispatchers.IO) {
    // The millisecond timestamp keeps copies of the same name made at different times apart.
    val tempFile = File(viewModel.context.cacheDir, "threed_${System.currentTimeMillis()}_${File(originalName).name}")
    viewModel.context.contentResolver.openInputStream(uri)?.use { input ->
        tempFile.outputStream().use { output -> input.copyTo(output) }
    }
    tempFile
}
