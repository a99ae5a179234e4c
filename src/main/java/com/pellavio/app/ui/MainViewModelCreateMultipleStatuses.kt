/*
 * Publishes each given media URI as a separate status by uploading it as multipart form data, one
 * request at a time, while _isLoading is raised. Images pass through fixImageOrientation first,
 * and every text field travels as a text/plain part. The first failing response or any exception
 * ends the loop, sets _statusMessage and reports false. After all uploads succeed, contact and own
 * statuses are reloaded and true is reported.
 */
package com.pellavio.app.ui

import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

internal suspend fun MainViewModel.createMultipleStatuses(
    uris: List<Uri>,
    mediaType: String,
    durationHours: Int,
    asLetheTeam: Boolean,
    musicUrl: String?,
    musicTitle: String?,
    musicArtist: String?,
    musicDurationSec: Int?,
    musicOffsetSec: Float?,
    linkUrl: String?,
    linkLabel: String?,
    onResult: (success: Boolean) -> Unit
): Unit {
    // Raised before any work and cleared in finally, so it resets on success, failure and
    // exception alike.
    _isLoading.value = true
    try {
        // Uploads one after another and stops at the first unsuccessful response
        val failed = uris.firstNotNullOfOrNull { uri ->
            val mediaFile = uriToFile(uri, mediaType) ?: throw Exception("Datei nicht lesbar")
            val fixedFile = if (mediaType == "image") fixImageOrientation(mediaFile) else mediaFile
            val mimePrefix = when (mediaType) {
                "video" -> "video/*"; "image" -> "image/*"; "audio" -> "audio/*"; else -> "*/*"
            }
            val body = fixedFile.asRequestBody(mimePrefix.toMediaTypeOrNull())
            val mediaPart = MultipartBody.Part.createFormData("file", fixedFile.name, body)
            val resp = apiService.createStatus(
                durationHours = durationHours.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                mediaType = mediaType.toRequestBody("text/plain".toMediaTypeOrNull()),
                mediaFile = mediaPart,
                asLetheTeam = asLetheTeam.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                musicUrl = musicUrl?.let { it.toRequestBody("text/plain".toMediaTypeOrNull()) },
                musicTitle = musicTitle?.let { it.toRequestBody("text/plain".toMediaTypeOrNull()) },
                musicArtist = musicArtist?.let { it.toRequestBody("text/plain".toMediaTypeOrNull()) },
                musicDurationSec = musicDurationSec?.toString()?.let { it.toRequestBody("text/plain".toMediaTypeOrNull()) },
                musicOffsetSec = musicOffsetSec?.toString()?.let { it.toRequestBody("text/plain".toMediaTypeOrNull()) },
                linkUrl = linkUrl?.takeIf { url -> url.isNotBlank() }?.let { it.toRequestBody("text/plain".toMediaTypeOrNull()) },
                linkLabel = linkLabel?.takeIf { label -> label.isNotBlank() }?.let { it.toRequestBody("text/plain".toMediaTypeOrNull()) },
            )
            // A non-null result stops the iteration: with three URIs where the second returns 500,
            // the third is never sent, the first stays published, and the message ends in (500).
            if (!resp.isSuccessful) resp else null
        }
        // An empty uris list also reaches here with failed null, so it reports success with a
        // count of 0.
        if (failed != null) {
            _statusMessage.value = "Status-Upload fehlgeschlagen (${failed.code()})"
            onResult(false)
        } else {
            _statusMessage.value = if (asLetheTeam) "Als Orbis-Crew veröffentlicht ✓" else "${uris.size} Statuse veröffentlicht ✓"
            loadContactStatuses()
            loadMyStatuses()
            onResult(true)
        }
    } catch (e: Exception) {
        _statusMessage.value = "Fehler: ${e.message}"
        Timber.tag("Status").e(e, "createMultipleStatuses failed")
        onResult(false)
    } finally {
        _isLoading.value = false
    }
}
