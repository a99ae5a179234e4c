/*
 * Copies the content behind a Uri into a new file in the app cache directory on the IO dispatcher
 * and returns that file.
 */
package com.pellavio.app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend inline fun copyToCodeFile(viewModel: MainViewModel, fileName: String, uri: Uri): File = withContext(Dispatchers.IO) {
    // File(fileName).name keeps only the last path segment, so "a/b.kt" becomes "b.kt".
    val tempFile = File(viewModel.context.cacheDir, "code_${System.currentTimeMillis()}_${File(fileName).name}")
    // If the stream is null, nothing is written, so the returned File may not exist.
    viewModel.context.contentResolver.openInputStream(uri)?.use { input ->
        tempFile.outputStream().use { output -> input.copyTo(output) }
    }
    tempFile
}
