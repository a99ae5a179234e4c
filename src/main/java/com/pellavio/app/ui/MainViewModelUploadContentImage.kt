/*
 * Uploads a picked image by resolving the URI to a local file, rejecting files above
 * MAX_UPLOAD_BYTES and sending it as multipart field "file". The server's "url" value is made
 * absolute and handed to onUrl. Every exit switches to the Main dispatcher before calling back,
 * and null signals a missing file, an oversized file, a missing url or an exception.
 */
package com.pellavio.app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

/**
 * Lädt ein Bild-[uri] zum Server hoch und liefert die absolute URL per [onUrl]
 * zurück (null bei Abbruch oder Fehler).
 */
internal suspend fun MainViewModel.uploadContentImage(uri: Uri, onUrl: (String?) -> Unit) {
    try {
        val file = uriToFile(uri, "image") ?: run {
            withContext(Dispatchers.Main) { notifyMissingFile(onUrl) }
            return
        }
        // The size is checked locally before any bytes are sent.
        if (file.length() > MAX_UPLOAD_BYTES) {
            withContext(Dispatchers.Main) { notifyTooLarge(onUrl) }
            return
        }
        val body = file.asRequestBody("image/*".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val response = apiService.uploadContentImage(part)
        // A missing body or a missing "url" key yields null.
        val rawUrl = response.body()?.get("url")
        val absoluteUrl = if (rawUrl != null) {
            toAbsoluteUrl(rawUrl)
        } else {
            null
        }
        withContext(Dispatchers.Main) { deliverUrl(onUrl, absoluteUrl) }
    } catch (e: Exception) {
        // Only the message is logged, not the stack trace.
        Timber.tag("MainViewModel").e("uploadContentImage fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { notifyFailure(onUrl) }
    }
}

private fun notifyMissingFile(onUrl: (String?) -> Unit) {
    deliverUrl(onUrl, null)
}

/**
 * Unlike the other helpers, this one also sets a status message for the UI.
 */
internal fun MainViewModel.notifyTooLarge(onUrl: (String?) -> Unit) {
    _statusMessage.value = "Datei zu groß (max. 80 MB)"
    onUrl(null)
}

private fun deliverUrl(onUrl: (String?) -> Unit, url: String?) {
    onUrl(url)
}

private fun notifyFailure(onUrl: (String?) -> Unit) {
    onUrl(null)
}
