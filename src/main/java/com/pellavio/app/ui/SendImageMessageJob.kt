/*
 * Uploads an image for a message already stored locally under clientId, then announces it to the
 * chat. The URI is read into a file and prepared using the last measured upload speed. The file is
 * streamed as multipart while a per-clientId percentage is published in _imageUploadProgress, and
 * it is deleted whatever the outcome. On success the absolute URL is saved through messageDao, the
 * progress, failure and job entries are cleared, and the message is either marked delivered or
 * sent over the websocket. Every failure path calls markImageUploadFailed.
 */
package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.SpeedTestHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber
import java.util.concurrent.CancellationException

suspend fun MainViewModel.sendImageMessageJob(
    uri: Uri, clientId: String, chatId: String, isGroup: Boolean,
    replyToContent: String?, replyToSenderId: String?, replyToMediaType: String?, replyToMessageId: String?
) {
    try {
        val speedMbps = SpeedTestHelper.getLastUploadSpeedMbps(context).toFloat()
        // An unreadable URI throws here, so it ends in the generic catch below: the upload is
        // marked failed and the exception message is shown.
        val rawFile = uriToFile(uri, "image") ?: throw Exception("Datei nicht lesbar")
        val file = prepareImageForUpload(rawFile, clientId, speedMbps)
        
        val contentType = "image/jpeg".toMediaTypeOrNull()
        val fileBody = file.asRequestBody(contentType)
        val progressBody = ProgressRequestBody(fileBody, { bytesRead, contentLength ->
            if (contentLength > 0) {
                // Hochrechnen auf 0-99.
                val percent = ((bytesRead * 100f) / contentLength).coerceIn(0f, 99f)
                _imageUploadProgress.update { it + (clientId to percent) }
            }
        })
        val part = MultipartBody.Part.createFormData("file", file.name, progressBody)
        val typeBody = "image".toRequestBody("text/plain".toMediaTypeOrNull())
        
        val response = try {
            apiService.uploadMedia(typeBody, part)
        } finally {
            // NonCancellable lets the delete run even when the coroutine is cancelled mid-upload.
            // It runs after a response and after an exception alike.
            withContext(NonCancellable + Dispatchers.IO) { file.delete() }
        }
        
        
        if (response.isSuccessful) {
            val urlRaw = response.body()?.get("url")
            // A missing body or a missing "url" key leaves this null and takes the failure branch
            // without a status message.
            val absoluteUrl = if (urlRaw != null) toAbsoluteUrl(urlRaw) else null
            if (absoluteUrl != null) {
                messageDao.updateMessageUrl(clientId, absoluteUrl)
                // Tracking entries are cleared only after the URL is persisted.
                _imageUploadProgress.update { it - clientId }
                _failedUploads.update { it - clientId }
                activeUploadJobs.remove(clientId)
                // Self notes are never sent over the websocket; they are only marked delivered
                // locally.
                if (chatId == "self_notes") {
                    messageDao.markSelfNoteDelivered(clientId)
                } else if (isGroup) {
                    // Group payloads also carry group_id and sender_timestamp, which direct
                    // payloads omit.
                    val content = mutableMapOf<String, Any>(
                        "content_blob" to "[image]",
                        "media_type" to "image",
                        "media_url" to absoluteUrl,
                        "group_id" to chatId,
                        "client_message_id" to clientId,
                        "sender_timestamp" to System.currentTimeMillis()
                    )
                    // Reply fields are added only when non-null, because the map's value type is
                    // non-null Any.
                    if (replyToContent != null) content["reply_to_content"] = replyToContent
                    if (replyToSenderId != null) content["reply_to_sender_id"] = replyToSenderId
                    if (replyToMediaType != null) content["reply_to_media_type"] = replyToMediaType
                    if (replyToMessageId != null) content["reply_to_message_id"] = replyToMessageId
                    webSocketManager.sendMessage("group_message", chatId, content)
                } else {
                    val content = mutableMapOf<String, Any>(
                        "content_blob" to "[image]",
                        "media_type" to "image",
                        "media_url" to absoluteUrl,
                        "client_message_id" to clientId
                    )
                    if (replyToContent != null) content["reply_to_content"] = replyToContent
                    if (replyToSenderId != null) content["reply_to_sender_id"] = replyToSenderId
                    if (replyToMediaType != null) content["reply_to_media_type"] = replyToMediaType
                    if (replyToMessageId != null) content["reply_to_message_id"] = replyToMessageId
                    webSocketManager.sendMessage("message", chatId, content)
                }
            } else {
                markImageUploadFailed(clientId, chatId, uri, "image", isGroup)
            }
        } else {
            markImageUploadFailed(clientId, chatId, uri, "image", isGroup)
            // The HTTP code is shown to the user, for example "Upload fehlgeschlagen (500)".
            _statusMessage.value = "Upload fehlgeschlagen (${response.code()})"
        }
    } catch (e: CancellationException) {
        // Cancellation also marks the upload failed, but it only logs at debug level and sets no
        // status message.
        markImageUploadFailed(clientId, chatId, uri, "image", isGroup)
        Timber.tag("Chat").d("Bild-Upload abgebrochen: ${clientId}")
    } catch (e: Exception) {
        markImageUploadFailed(clientId, chatId, uri, "image", isGroup)
        _statusMessage.value = "Upload fehlgeschlagen: ${e.message}"
        Timber.tag("Chat").e(e, "sendImageMessageSuspend failed")
    }
}
