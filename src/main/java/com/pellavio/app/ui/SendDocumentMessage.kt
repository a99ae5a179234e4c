/*
 * Sends a picked document as a chat message. It copies the URI's content to a cache file and stops
 * if the file exceeds the model's upload limit. Otherwise it inserts an unsent local row, uploads
 * the file as multipart with progress updates, then rewrites the row with the returned URL.
 * Finally it marks a self note delivered or sends the message over the WebSocket as a group or
 * direct message. All shared state lives on the passed MainViewModel, and an upload failure or
 * exception deletes the local row by its client message id.
 */
package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.data.local.MessageEntity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

internal class SendDocumentMessage(
    private val model: MainViewModel,
    private val uri: Uri,
    private val chatId: String,
    private val isGroup: Boolean,
) {
    suspend operator fun invoke(
    ) {
        // Returning here happens before any status is set, so nothing needs resetting.
        val currentUser = model._currentUser.value ?: return
        model._mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Uploading(0)
        model._isLoading.value = true
        // This id is the key for the later update or deletion of the local row and is sent as
        // client_message_id.
        val clientMessageId = UUID.randomUUID().toString()

        try {
            // Dateiname ermitteln
            val fileName = model.context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                cursor.moveToFirst()
                // If the display-name column is missing, the block yields null and the name falls
                // back to the URI's last path segment, then to "Dokument".
                if (nameIndex >= 0) cursor.getString(nameIndex) else null
            } ?: uri.lastPathSegment ?: "Dokument"

            val tempFile: File? = withContext(Dispatchers.IO) { model.copyUriToCache(fileName, uri) }
            // A null copy makes this throw, which the catch below turns into an error message.
            val fileSize = tempFile!!.length()

            // An oversized file is rejected before any row is inserted, and the finally block
            // still clears the loading flag.
            if (fileSize > model.MAX_UPLOAD_BYTES) {
                withContext(Dispatchers.IO) { tempFile.delete() }
                model._statusMessage.value = "Datei zu groß (max. 80 MB)"
                model._mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
                return
            }

            // No URL exists yet, so the pending row shows only the name and size.
            val localContentBlob = JSONObject().apply {
                put("filename", fileName)
                put("file_size", fileSize)
            }.toString()

            val message = MessageEntity(
                chatId = chatId,
                senderId = currentUser.userId,
                receiverId = chatId,
                content = localContentBlob,
                mediaType = "document",
                timestamp = System.currentTimeMillis(),
                isSent = false,
                clientMessageId = clientMessageId
            )
            // The row is inserted with isSent false before uploading, so the message appears
            // immediately.
            model.messageDao.insertMessage(message)

            val requestBody = tempFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            val progressBody = ProgressRequestBody(requestBody, { written: Long, total: Long ->
                if (total > 0) {
                    // For example, 50 of 200 bytes gives 25. The value is capped at 99, and the
                    // finally block sets Idle once the call ends.
                    val pct = (written * 100f / total).toInt().coerceIn(0, 99)
                    model._mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Uploading(pct)
                }
            })
            val multipart = MultipartBody.Part.createFormData("file", fileName, progressBody)
            val typeBody = "document".toRequestBody("text/plain".toMediaTypeOrNull())

            val response = try {
                model.apiService.uploadMedia(typeBody, multipart)
            } finally {
                // NonCancellable deletes the cache file even if the coroutine is cancelled
                // mid-upload.
                withContext(NonCancellable + Dispatchers.IO) { tempFile.delete() }
            }

            if (response.isSuccessful) {
                // A non-string url value throws ClassCastException, which the outer catch handles.
                val relativeUrl = response.body()?.get("url") as String?
                val mediaUrl = relativeUrl?.let(model::toAbsoluteUrl)
                // Without a URL the row stays as inserted and nothing is sent.
                if (mediaUrl != null) {
                    val contentBlob = JSONObject().apply {
                        put("file_url", mediaUrl)
                        put("filename", fileName)
                        put("file_size", fileSize)
                    }.toString()
                    model.messageDao.updateMessageUrlAndContent(clientMessageId, mediaUrl, contentBlob)
                    // Self notes skip the network send and are marked delivered locally.
                    if (chatId == "self_notes") {
                        model.messageDao.markSelfNoteDelivered(clientMessageId)
                    } else if (isGroup) {
                        // The group payload adds group_id and sender_timestamp to the
                        // direct-message fields.
                        model.webSocketManager.sendMessage("group_message", chatId, mapOf(
                            "content_blob" to contentBlob,
                            "media_type" to "document",
                            "media_url" to mediaUrl,
                            "group_id" to chatId,
                            "client_message_id" to clientMessageId,
                            "sender_timestamp" to System.currentTimeMillis()
                        ))
                    } else {
                        model.webSocketManager.sendMessage("message", chatId, mapOf(
                            "content_blob" to contentBlob,
                            "media_type" to "document",
                            "media_url" to mediaUrl,
                            "client_message_id" to clientMessageId
                        ))
                    }
                }
            } else {
                // An HTTP error removes the pending row so no unsent document lingers.
                model.messageDao.deleteMessageByClientId(clientMessageId)
                model._statusMessage.value = "Upload fehlgeschlagen (${response.code()})"
            }
        } catch (e: Exception) {
            model.messageDao.deleteMessageByClientId(clientMessageId)
            model._statusMessage.value = "Upload fehlgeschlagen: ${e.message}"
            Timber.tag("Chat").e(e, "sendDocumentMessage failed")
        } finally {
            // This runs on every exit after the current-user check, including the size rejection.
            model._mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
            model._isLoading.value = false
        }
    }
}
