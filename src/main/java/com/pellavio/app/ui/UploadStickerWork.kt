/*
 * Sends the file as a multipart field named "file" via apiService and, on success, puts the
 * returned sticker first in _myStickers. The outcome always reaches onDone on the main dispatcher.
 */
package com.pellavio.app.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

internal suspend fun MainViewModel.uploadStickerWork(gifFile: File, mimeType: String, onDone: (Boolean) -> Unit) {
    try {
        val body = gifFile.asRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", gifFile.name, body)
        val resp = apiService.uploadSticker(part)
        if (resp.isSuccessful) {
            // A successful response with a null body leaves the list unchanged but still reports
            // true.
            resp.body()?.let { _myStickers.value = listOf(it) + _myStickers.value }
            withContext(Dispatchers.Main) { onDone(true) }
        } else {
            Timber.tag("Sticker").e("uploadSticker HTTP ${resp.code()}: ${resp.errorBody()?.string()}")
            withContext(Dispatchers.Main) { onDone(false) }
        }
    } catch (e: Exception) {
        // Exceptions from building or sending the upload are logged and reported as false, not
        // propagated.
        Timber.tag("Sticker").e("uploadSticker Exception: ${e.message}")
        withContext(Dispatchers.Main) { onDone(false) }
    }
}
