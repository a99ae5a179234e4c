/*
 * Copies a URI's content into a timestamped cache file and returns that file.
 */
package com.pellavio.app.ui

private suspend fun MainViewModel.copyDocumentToCache(fileName: String, uri: android.net.Uri): java.io.File
{
        val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_")
        val cacheFile = java.io.File(context.cacheDir, "doc_${System.currentTimeMillis()}_${safeName}")
        // When no stream opens, nothing is written and the returned file may not exist.
        context.contentResolver.openInputStream(uri)?.use { input ->
            cacheFile.outputStream().use { output -> input.copyTo(output) }
        }
        return cacheFile

}
