/*
 * Uploads the images of a pending multi-image message one after another and stores the JSON list
 * of returned URLs on the local message row. It then either marks a self note delivered or sends
 * the message over the WebSocket. Progress is published in a map keyed by clientId. On success
 * that entry is cleared, along with the failed-upload entry and the active-job entry. Any
 * exception or cancellation marks the whole message failed and keeps every URI for a retry.
 */
package com.pellavio.app.ui

import android.net.Uri
import com.google.gson.Gson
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

internal suspend fun MainViewModel.runMultiImageUploadJob(
    uris: List<Uri>, clientId: String, chatId: String, isGroup: Boolean,
    replyToContent: String?, replyToSenderId: String?, replyToMediaType: String?, replyToMessageId: String?
) {
    try {
        val speedKbps = SpeedTestHelper.getLastUploadSpeedMbps(context)
        val speedMbps = speedKbps.toFloat()
        val urlList = mutableListOf<String>()
        // Uploads run in sequence, so a failure on one image stops the rest, and the URLs already
        // collected are dropped with the local list.
        uris.forEachIndexed { index, currentUri ->
            val raw = uriToFile(currentUri, "image") ?: throw Exception("Datei nicht lesbar")
            val file = prepareImageForUpload(raw, clientId, speedMbps)
            // Overall progress across all images, capped below 100 until the message is finished
            val requestBody = ProgressRequestBody(file.asRequestBody("image/jpeg".toMediaTypeOrNull()), { p: Long, t: Long ->
                if (t > 0L) {
                    // Each image counts as an equal share of the total. For example, with 3
                    // images, halfway through the second gives (1 + 0.5) / 3 = 0.5, which shows as
                    // 50.
                    val frac = (index.toFloat() + p.toFloat() / t.toFloat()) / uris.size.toFloat()
                    // The last image at full bytes would give 100, so the cap holds the bar at 99
                    // until the URL is stored.
                    val pct = (frac * 100f).coerceIn(0f, 99f)
                    _imageUploadProgress.update { it + (clientId to pct) }
                }
            })
            val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
            val subfolderBody = "image".toRequestBody("text/plain".toMediaTypeOrNull())
            val response = try {
                apiService.uploadMedia(subfolderBody, filePart)
            } finally {
                // The prepared file is deleted whether the upload returns, throws or is cancelled.
                // NonCancellable lets the deletion still run inside a cancelled job.
                withContext(NonCancellable + Dispatchers.IO) { file.delete() }
            }
            if (!response.isSuccessful) throw Exception("Upload fehlgeschlagen (${response.code()})")
            // A body that is not a map, or has no string "url", aborts the whole batch.
            @Suppress("UNCHECKED_CAST")
            urlList.add(((response.body() as? Map<String, Any>)?.get("url") as? String)
                ?: throw Exception("URL fehlt"))
        }
        // The stored media URL is a JSON array of strings in the same order as the input URIs.
        val mediaUrl = Gson().toJson(urlList)
        messageDao.updateMessageUrl(clientId, mediaUrl)
        _imageUploadProgress.update { it - clientId }
        _failedUploads.update { it - clientId }
        activeUploadJobs.remove(clientId)

        // Chats with this id are never sent to the server here; the message is only marked
        // delivered locally.
        if (chatId == "self_notes") {
            messageDao.markSelfNoteDelivered(clientId)
        } else {
            val type = "multi_image"
            val requestType = if (isGroup) "group_message" else "message"
            // Only group messages carry group_id and a sender timestamp. Direct messages rely on
            // chatId being passed to sendMessage.
            val body = if (isGroup) {
                mutableMapOf<String, Any>(
                    "content_blob" to "[$type]", "media_type" to type, "media_url" to mediaUrl,
                    "group_id" to chatId, "client_message_id" to clientId, "sender_timestamp" to System.currentTimeMillis()
                )
            } else {
                mutableMapOf<String, Any>(
                    "content_blob" to "[$type]", "media_type" to type, "media_url" to mediaUrl,
                    "client_message_id" to clientId
                )
            }
            // Reply fields are added only when present, so the map never holds nulls.
            if (replyToContent != null) body["reply_to_content"] = replyToContent
            if (replyToSenderId != null) body["reply_to_sender_id"] = replyToSenderId
            if (replyToMediaType != null) body["reply_to_media_type"] = replyToMediaType
            if (replyToMessageId != null) body["reply_to_message_id"] = replyToMessageId
            webSocketManager.sendMessage(requestType, chatId, body.toMap())
        }
    } catch (e: CancellationException) {
        // Cancellation is also recorded as a failed upload, but it is logged at debug level and
        // sets no status message. uris must be non-empty here because uris[0] is read.
        markImageUploadFailed(clientId, chatId, uris[0], "multi_image", isGroup, uris)
        Timber.tag("Chat").d("Multi-Bild-Upload abgebrochen: $clientId")
    } catch (e: Exception) {
        markImageUploadFailed(clientId, chatId, uris[0], "multi_image", isGroup, uris)
        _statusMessage.value = "Upload fehlgeschlagen: ${e.message}"
        Timber.tag("Chat").e(e, "sendMultiImageMessageSuspend failed")
    }
}
