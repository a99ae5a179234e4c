/*
 * Gets a document from the app cache or downloads it there, then fills the caller's Compose states
 * with rendered pages or text. Progress, the cached file and the final Done or Error result all
 * flow back through the passed MutableState holders, all on the calling thread.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.pellavio.app.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

internal fun loadDocument(
    context: Context,
    url: String,
    fileName: String,
    isPdf: Boolean,
    isDocx: Boolean,
    isDoc: Boolean,
    isText: Boolean,
    downloadState: MutableState<DownloadState>,
    cachedFile: MutableState<File?>,
    pdfPages: MutableState<List<Bitmap>>,
    docText: MutableState<String?>,
    editedText: MutableState<String>
) {
    fun cacheFile(): File {
        val cacheDir = context.cacheDir
        // Keyed by the URL's hash plus the file name, so the same pair always maps to the same
        // cache entry.
        val file = File(cacheDir, "doc_${url.hashCode()}_$fileName")
        val basePath = cacheDir.canonicalPath + File.separator
        // Rejects any name whose resolved path lies outside the cache directory; the outer catch
        // reports it as an Error state.
        if (!file.canonicalPath.startsWith(basePath)) {
            throw IllegalArgumentException("Ungültiger Dateiname: $fileName")
        }
        return file
    }

    // Reuses a previously downloaded, non-empty copy from the cache directory
    fun checkCache(): File? {
        val file = cacheFile()
        return if (file.exists() && file.length() > 0L) file else null
    }

    fun download(): File {
        val file = cacheFile()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connect()
            val totalBytes = connection.contentLength
            var bytesRead = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(16_384)
                    var read: Int
                    // Stores each chunk length in read inside the loop test; -1 means end of
                    // stream.
                    while (input.read(buffer).also { n -> read = n } != -1) {
                        output.write(buffer, 0, read)
                        bytesRead += read
                        if (totalBytes > 0) {
                            // Capped at 0.99, so 1000 of 1000 bytes still shows 0.99 until Done is
                            // set after parsing; a length of -1 gives no updates.
                            val progress = (bytesRead.toFloat() / totalBytes).coerceIn(0f, 0.99f)
                            downloadState.value = DownloadState.Downloading(progress)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Deletes the partial file so checkCache, which only tests for non-empty, cannot reuse
            // a truncated copy.
            file.delete()
            throw e
        } finally {
            connection.disconnect()
        }
        return file
    }

    try {
        val file = checkCache() ?: download()
        cachedFile.value = file

        // The first true flag wins in this order; with none set, the file is cached, no content is
        // filled and the state still becomes Done.
        when {
            isPdf -> pdfPages.value = renderPdfPages(file)
            isDocx -> {
                docText.value = extractDocxText(file)
                editedText.value = docText.value ?: ""
            }
            isDoc -> {
                docText.value = "[Älteres .doc-Format – Darstellung eingeschränkt]\n\n${extractDocBinaryText(file)}"
                editedText.value = docText.value ?: ""
            }
            isText -> {
                docText.value = file.readText(Charsets.UTF_8)
                editedText.value = docText.value ?: ""
            }
        }

        downloadState.value = DownloadState.Done
    } catch (e: Exception) {
        // Catches failures from naming, download or parsing; a null message falls back to the
        // localized unknown-error string.
        downloadState.value = DownloadState.Error(e.message ?: context.getString(R.string.doc_viewer_unknown_error))
    }
}
