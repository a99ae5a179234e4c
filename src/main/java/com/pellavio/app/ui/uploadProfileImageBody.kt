/*
 * Uploads a picked image as a multipart "file" part for the current user, then saves the returned
 * URL to the local database and the user state.
 */
package com.pellavio.app.ui

import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun MainViewModel.uploadProfileImageBody(uri: Uri) {
        // Without a current user nothing happens and the loading flag stays untouched.
        val user = _currentUser.value ?: return
        _isLoading.value = true
        try {
            val file = uriToFile(uri) ?: throw Exception("Datei konnte nicht erstellt werden.")
            val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
            val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
            val response = apiService.uploadProfileImage(user.userId, body)
            if (response.isSuccessful) {
                // A success without a url key sets profileImageUrl to null.
                val url = response.body()?.get("url")
                // Timestamp query forces image caches to reload the new picture
                val fullUrl = if (url != null) toAbsoluteUrl(url) + "?t=${System.currentTimeMillis()}" else null
                val updated = _currentUser.value?.copy(profileImageUrl = fullUrl)
                if (updated != null) {
                    userDao.insertUser(updated)
                    _currentUser.value = updated
                }
                _statusMessage.value = "Profilbild hochgeladen!"
            }
        } catch (e: Exception) {
            // Any thrown failure shows this one message, but a non-success response shows no
            // message at all.
            _statusMessage.value = "Upload fehlgeschlagen."
        } finally {
            // Runs on every path, so loading always ends.
            _isLoading.value = false
        }
    
}
