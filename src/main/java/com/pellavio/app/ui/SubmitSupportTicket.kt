/*
 * Builds a multipart support request from the three text fields, from image Uris read through the
 * content resolver and, if asked, from the logger's file, then sends it through apiService. The
 * caller hears the result only through onSuccess or onError. Any exception caught by the outer try
 * ends in onError with its message. Images that cannot be read are left out instead of failing the
 * ticket.
 */
package com.pellavio.app.ui

import android.net.Uri

import com.pellavio.app.LetheLogger

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

/** Lädt ein Support-Ticket mit Foto-Uris und optional der Log-Datei hoch. */
suspend fun MainViewModel.submitSupportTicket(
    category: String,
    title: String,
    description: String,
    imageUris: List<Uri>,
    attachLogs: Boolean,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val categoryBody = category.toRequestBody("text/plain".toMediaTypeOrNull())
        val titleBody = title.toRequestBody("text/plain".toMediaTypeOrNull())
        val descBody = description.toRequestBody("text/plain".toMediaTypeOrNull())
        // mapIndexedNotNull drops a Uri whose stream is null or whose read throws, but index still
        // counts the original position, so with three Uris where the second fails the files are
        // named support_0.jpg and support_2.jpg.
        val parts = imageUris.mapIndexedNotNull { index, uri ->
            try {
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val bytes = stream.readBytes()
                    stream.close()
                    val rb = bytes.toRequestBody("image/*".toMediaTypeOrNull())
                    MultipartBody.Part.createFormData("files", "support_$index.jpg", rb)
                }
            } catch (_: Exception) { null }
        }.toMutableList()
        // Logs anhängen
        if (attachLogs) {
            val logFile = LetheLogger.getLogFile()
            // Only an existing, non-empty log file is attached; if reading it fails, the ticket is
            // still sent without it.
            if (logFile != null && logFile.exists() && logFile.length() > 0) {
                try {
                    val bytes = logFile.readBytes()
                    val rb = bytes.toRequestBody("text/plain".toMediaTypeOrNull())
                    parts += MultipartBody.Part.createFormData("files", "lethe_logs.txt", rb)
                } catch (e: Exception) {
                    Timber.tag("LETHE_SUPPORT").w("Log-Anhang fehlgeschlagen: ${e.message}")
                }
            }
        }
        val response = apiService.submitSupportTicket(categoryBody, titleBody, descBody, parts)
        // Any non-2xx response goes to onError with its HTTP code.
        if (response.isSuccessful) onSuccess()
        else onError("Server-Fehler (${response.code()})")
    } catch (e: Exception) {
        onError(e.message ?: "Unbekannter Fehler")
    }
}
