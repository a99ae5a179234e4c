package com.pellavio.app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

/**
 * Laedt ein Video [uri] zum Server hoch und liefert die absolute URL per
 * [onUrl] zurueck (null bei Abbruch/Fehler). Gegenstueck zu
 * [uploadContentImage]: `uriToFile` setzt die URI vor dem Upload zu einer
 * lokalen Datei um, danach folgt der Multipart-Upload.
 */
internal suspend fun MainViewModel.uploadContentVideo(uri: Uri, onUrl: (String?) -> Unit) {
    try {
        val finalFile = uriToFile(uri, "video")
        if (finalFile == null) {
            // Callers get null on the main thread here, without a status message.
            withContext(Dispatchers.Main) { onUrl(null) }
            return
        }
        // Size is checked before the upload, so an oversized video is never sent; the message is
        // set on the main thread together with the callback.
        if (finalFile.length() > MAX_UPLOAD_BYTES) {
            withContext(Dispatchers.Main) {
                _statusMessage.value = "Datei zu groß (max. 80 MB)"
                onUrl(null)
            }
            return
        }
        val body = finalFile.asRequestBody(
            "video/*".toMediaTypeOrNull()
        )
        val part = MultipartBody.Part.createFormData("file", finalFile.name, body)
        val response = apiService.uploadContentVideo(part)
        val url = response.body()?.get("url")
        val result = if (url != null) {
            toAbsoluteUrl(url)
        } else {
            null
        }
        withContext(Dispatchers.Main) { onUrl(result) }
    } catch (e: Exception) {
        // Any conversion, I/O or network exception is logged by its message only and reported as
        // null.
        Timber.tag("MainViewModel").e("uploadContentVideo fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onUrl(null) }
    }
}
