/*
 * Uploads a status file (image, video or audio) as a multipart request, with optional music and
 * link fields. On success it reloads the contact and own status lists. The outcome goes both to
 * _statusMessage and to onResult, and the loading flag is cleared in finally on every path.
 */
package com.pellavio.app.ui

import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

internal suspend fun MainViewModel.createStatus(uri: Uri, mediaType: String, durationHours: Int, asLetheTeam: Boolean, musicUrl: String?, musicTitle: String?, musicArtist: String?, musicDurationSec: Int?, musicOffsetSec: Float?, linkUrl: String?, linkLabel: String?, onResult: (Boolean) -> Unit) {
        _isLoading.value = true
        try {
            // A null from uriToFile becomes an exception, so the catch block reports "Fehler:
            // Datei nicht lesbar" and calls onResult(false).
            val file = uriToFile(uri, mediaType) ?: throw Exception("Datei nicht lesbar")
            // Only images pass through fixImageOrientation. Video and audio files are uploaded as
            // read.
            val finalFile = if (mediaType == "image") fixImageOrientation(file) else file
            val mimeType = when (mediaType) {
                "image" -> "image/*"
                "video" -> "video/*"
                "audio" -> "audio/*"
                else    -> "*/*"
            }
            val body = finalFile.asRequestBody(mimeType.toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", finalFile.name, body)
            // Scalar fields are sent as text/plain parts, so durationHours 24 is sent as "24" and
            // asLetheTeam as "true" or "false".
            val dHours = durationHours.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val mType = mediaType.toRequestBody("text/plain".toMediaTypeOrNull())
            val asLathe = asLetheTeam.toString().toRequestBody("text/plain".toMediaTypeOrNull())

            // Null optional values are passed as null parts. Blank link values are also turned
            // into null, but blank music strings are sent as given. A musicOffsetSec of 12.5f is
            // sent as "12.5".
            val resp = apiService.createStatus(
                dHours,
                mType,
                part,
                asLathe,
                musicUrl?.toRequestBody("text/plain".toMediaTypeOrNull()),
                musicTitle?.toRequestBody("text/plain".toMediaTypeOrNull()),
                musicArtist?.toRequestBody("text/plain".toMediaTypeOrNull()),
                musicDurationSec?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
                musicOffsetSec?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
                linkUrl?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull()),
                linkLabel?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull())
            )
            if (resp.isSuccessful) {
                _statusMessage.value = if (asLetheTeam) "Als Lethe Team veröffentlicht ✓" else "Status wurde veröffentlicht ✓"
                // Both status lists are reloaded before onResult(true) is called.
                loadContactStatuses(); loadMyStatuses()
                onResult(true)
            } else {
                // The HTTP status code is shown, so a 413 response reads "Status-Upload
                // fehlgeschlagen (413)".
                _statusMessage.value = "Status-Upload fehlgeschlagen (${resp.code()})"
                onResult(false)
            }
        } catch (e: Exception) {
            _statusMessage.value = "Fehler: ${e.message}"
            Timber.tag("Status").e(e, "createStatus failed")
            onResult(false)
        } finally { _isLoading.value = false }
}
