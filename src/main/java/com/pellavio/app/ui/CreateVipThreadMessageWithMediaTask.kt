/*
 * Sends a VIP thread message that may carry an image or video attachment. Without a URI it hands
 * off straight to the plain message path. Otherwise it converts the URI to a file, uploads it as
 * multipart form data, and makes the returned relative URL absolute. It then posts the message
 * with that URL. Each failing step calls the callback with false on the main thread and stops.
 */
package com.pellavio.app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

internal class CreateVipThreadMessageWithMediaTask(
    private val mediaUri: Uri?,
    private val viewModel: MainViewModel,
    private val mediaTypeName: String,
    private val threadId: String,
    private val content: String,
    private val onDone: (Boolean) -> Unit,
) {
    suspend operator fun invoke() {
        try {
            // No attachment: post as a plain text message.
            if (mediaUri == null) {
                viewModel.createVipThreadMessage(threadId, content, null, "text", onDone)
                return
            }
            // A null file means the URI could not be converted, so nothing is uploaded.
            val file = viewModel.uriToFile(mediaUri, mediaTypeName)
            if (file == null) {
                withContext(Dispatchers.Main) {
                    CreateVipThreadMessageWithMediaFileOnDoneFailure(onDone)(this)
                }
                return
            }
            val mediaType = if (mediaTypeName == "video") "video/*".toMediaTypeOrNull() else "image/*".toMediaTypeOrNull()
            val requestBody = file.asRequestBody(mediaType)
            val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
            val mediaTypeBody = mediaTypeName.toRequestBody("text/plain".toMediaTypeOrNull())
            val uploadResp = viewModel.apiService.uploadMedia(mediaTypeBody, filePart)
            // The safe casts give null instead of throwing when the body is not a map or "url" is
            // not a string.
            val body = uploadResp.body() as? Map<*, *>?
            val relativeUrl = body?.get("url") as? String?
            val uploadedUrl = if (uploadResp.isSuccessful && body != null && relativeUrl != null) {
                viewModel.toAbsoluteUrl(relativeUrl)
            } else {
                null
            }
            // A failed upload reports failure and posts no message.
            if (uploadedUrl == null) {
                withContext(Dispatchers.Main) { CreateVipThreadMessageWithMediaOnDoneFailure(onDone)(this) }
                return
            }
            // The delegated call reports completion through onDone.
            viewModel.createVipThreadMessage(threadId, content, uploadedUrl, mediaTypeName, onDone)
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("createVipThreadMessageWithMedia: ${e.message}")
            withContext(Dispatchers.Main) { CreateVipThreadMessageWithMediaOnDoneFailure(onDone)(this) }
        }
    }
}
