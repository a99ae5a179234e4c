package com.pellavio.app.ui

import android.net.Uri

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MainViewModel.uploadStatus(uri: Uri, mediaType: String, durationHours: Int) {
    _isLoading.value = true
    try {
        // A URI that cannot be turned into a file throws here, so it ends in the same failure
        // message as a failed request.
        val file = uriToFile(uri) ?: throw Exception("Datei nicht lesbar.")
        val finalFile = if (mediaType == "image") fixImageOrientation(file) else file
        val requestFile = finalFile.asRequestBody((if (mediaType == "image") "image/*" else "video/*").toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData("file", finalFile.name, requestFile)
        val durationBody = durationHours.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val typeBody = mediaType.toRequestBody("text/plain".toMediaTypeOrNull())
        // The video flag is always sent as "false", whatever mediaType is.
        val videoFlagBody = "false".toRequestBody("text/plain".toMediaTypeOrNull())
        val response = apiService.createStatus(durationBody, typeBody, filePart, videoFlagBody)
        // A non-success response sets a failure message and does not reload statuses.
        if (response.isSuccessful) {
            _statusMessage.value = "Status gepostet (${durationHours}h)."
            // Contact statuses are reloaded only after a successful post.
            loadContactStatuses()
        } else {
            _statusMessage.value = "Upload fehlgeschlagen."
        }
    } catch (e: Exception) {
        _statusMessage.value = "Upload fehlgeschlagen."
    } finally {
        // Clearing the flag in finally resets loading on success, on an HTTP failure and on an
        // exception.
        _isLoading.value = false
    }
}
