/*
 * Sends an image chosen by URI as the creator's profile picture and then reloads the creator
 * profile.
 */
package com.pellavio.app.ui

import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

suspend fun MainViewModel.uploadCreatorProfileImage(uri: Uri) {
    try {
        // A null file from uriToFile stops the upload quietly.
        val file = uriToFile(uri, "image") ?: return
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
        val response = apiService.uploadCreatorProfileImage(body)
        // A rejected response neither reloads nor logs anything.
        if (response.isSuccessful) loadCreatorProfile()
    } catch (e: Exception) {
        // Exceptions end up only in the log and never reach the caller.
        Timber.tag("MainViewModel").e("uploadCreatorProfileImage fehlgeschlagen: ${e.message}")
    }
}
