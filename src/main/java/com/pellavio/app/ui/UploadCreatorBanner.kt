/*
 * Uploads an image chosen by URI as the creator banner and reloads the creator profile once the
 * server accepts it.
 */
package com.pellavio.app.ui

import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

suspend fun MainViewModel.uploadCreatorBanner(uri: Uri) {
    try {
        // If uriToFile yields no file, the upload ends without a request or any log entry.
        val file = uriToFile(uri, "image") ?: return
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
        val response = apiService.uploadCreatorBanner(body)
        if (response.isSuccessful) loadCreatorProfile()
    } catch (e: Exception) {
        // Errors are only logged, so callers never learn that the upload failed.
        Timber.tag("MainViewModel").e("uploadCreatorBanner fehlgeschlagen: ${e.message}")
    }
}
