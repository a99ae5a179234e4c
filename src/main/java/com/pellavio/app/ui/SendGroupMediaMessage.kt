/*
 * Sends one media file to a group chat in a single coroutine: it may insert a local placeholder,
 * turn the content Uri into a local file, optionally encrypt voice audio with the group sender
 * key, check the size, upload it as multipart with progress reporting, then record the message
 * with the returned URL and announce it over the web socket. Progress and status live in
 * view-model state flows that the UI observes, and clientMsgId ties the local row, the progress
 * entries and the sent payload together. The failure branches undo the placeholder and reset
 * progress per media type, and a failed voice memo is kept in _failedUploads for a retry.
 */
package com.pellavio.app.ui

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.MessageEntity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Uploads a media file to a group chat and announces it over the web socket.
 * Videos and music get a placeholder message with upload progress while uploading.
 */
fun MainViewModel.sendGroupMediaMessage(
    mediaType: String,
    groupId: String,
    uri: Uri,
    replyToContent: String? = null,
    replyToSenderId: String? = null,
    replyToMediaType: String? = null,
    replyToMessageId: String? = null
) {
    viewModelScope.launch {
        // With no current user nothing is sent, and the loading flag is never raised, so the
        // finally block has nothing to reset.
        val sender = _currentUser.value ?: return@launch
        _isLoading.value = true

        // This id keys the placeholder row, the video progress map entry, any failed-upload entry
        // and the payload's client_message_id, so all of them must use this same value.
        val clientMsgId = UUID.randomUUID().toString()

        if (mediaType == "video") {
            messageDao.insertMessage(
                MessageEntity(
                    chatId = groupId, senderId = sender.userId, receiverId = groupId,
                    content = "[video]", mediaUrl = null, mediaType = "video",
                    timestamp = System.currentTimeMillis(), isSent = false,
                    clientMessageId = clientMsgId
                )
            )
            // -1f marks the video as not yet uploading; it becomes 0f once prepareVideoForUpload
            // returns, and then rises as bytes are sent.
            _videoUploadProgress.update { it + (clientMsgId to -1f) }
        } else if (mediaType == "audio_music") {
            messageDao.insertMessage(
                MessageEntity(
                    chatId = groupId, senderId = sender.userId, receiverId = groupId,
                    content = "[audio_music]", mediaUrl = null, mediaType = "audio_music",
                    timestamp = System.currentTimeMillis(), isSent = false,
                    clientMessageId = clientMsgId
                )
            )
            // Music uses one shared _uploadProgress value rather than a per-message map, so only
            // one music upload's progress can be shown at a time.
            _uploadProgress.value = 0f
        }

        try {
            val rawFile: File
            val mimeType: String
            var origFileName: String? = null

            if (mediaType == "video") {
                rawFile = prepareVideoForUpload(uri, clientMsgId)
                _videoUploadProgress.update { it + (clientMsgId to 0f) }
                mimeType = "video/mp4"
            } else if (mediaType == "audio_music") {
                val cursor = context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )
                // A null cursor or an empty result leaves displayName null, and the timestamped
                // fallback name is used instead.
                val displayName = cursor?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
                origFileName = displayName ?: "audio_${System.currentTimeMillis()}.mp3"
                // The extension defaults to mp3 when the name has no dot: "Song.FLAC" gives
                // "flac", while "track" gives "mp3".
                val ext = origFileName.substringAfterLast('.', "mp3").lowercase()
                // The cache copy gets a timestamped name, and origFileName keeps the user-visible
                // name for the multipart filename.
                rawFile = File(context.cacheDir, "music_${System.currentTimeMillis()}.$ext")
                withContext(Dispatchers.IO) { copyUriToFile(uri, rawFile) }
                mimeType = "audio/*"
            } else {
                // A null result from uriToFile becomes an exception, which the outer catch turns
                // into a status message.
                rawFile = uriToFile(uri, mediaType) ?: throw Exception("Datei nicht lesbar")
                mimeType = when (mediaType) { "image" -> "image/*"; "audio" -> "audio/*"; else -> "*/*" }
            }

            // Only images go through orientation fixing; every other type is uploaded as read.
            val file = if (mediaType == "image") fixImageOrientation(rawFile) else rawFile

            // Group audio E2EE: encrypt with the sender key before upload
            var uploadMediaType = mediaType
            val groupMediaEncPrefs = _userPrefs.value
            // Encryption applies only to plain "audio" with the preference on; music, images and
            // video always upload unencrypted.
            if (mediaType == "audio" && groupMediaEncPrefs.mediaEncryptionEnabled) {
                // If no key is stored yet, one is generated and distributed, then read again; if
                // it is still missing, the voice memo uploads unencrypted as "audio".
                val senderKeyEntry = groupSenderKeyDao.getKey(groupId, sender.userId)
                    ?: run {
                        generateAndDistributeGroupSenderKey(groupId)
                        groupSenderKeyDao.getKey(groupId, sender.userId)
                    }
                if (senderKeyEntry != null) {
                    val keyBytes = Base64.decode(senderKeyEntry.keyBase64, Base64.NO_WRAP)
                    val encBytes = CryptoManager.encryptBytesWithSenderKey(keyBytes, file.readBytes())
                    // The file is overwritten in place with ciphertext, and "audio_e2ee" becomes
                    // the upload type, the stored media type and the payload's media_type.
                    withContext(Dispatchers.IO) { file.writeBytes(encBytes) }
                    uploadMediaType = "audio_e2ee"
                }
            }
            val audioMediaType = uploadMediaType

            // Video and music go up from a temporary copy, which is deleted on every way out.
            val uploadsTempCopy = mediaType == "video" || mediaType == "audio_music"
            // The limit is checked after encryption, so the ciphertext size is what counts.
            if (file.length() > MAX_UPLOAD_BYTES) {
                if (uploadsTempCopy)
                    withContext(Dispatchers.IO) { file.delete() }
                if (mediaType == "video") {
                    messageDao.deleteMessageByClientId(clientMsgId)
                    _videoUploadProgress.update { it - clientMsgId }
                } else if (mediaType == "audio_music") {
                    messageDao.deleteMessageByClientId(clientMsgId)
                    _uploadProgress.value = -1f
                    _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
                } else if (mediaType == "audio") {
                    // On oversize the voice recording is deleted, while on an upload failure it is
                    // kept for a retry.
                    deleteOwnVoiceRecording(uri)
                }
                _statusMessage.value = "Datei zu groß (max. 80 MB)"
                return@launch
            }

            var fileBody: RequestBody = file.asRequestBody(mimeType.toMediaTypeOrNull())
            if (mediaType == "video") {
                fileBody = ProgressRequestBody(fileBody, { uploaded, total ->
                    if (total > 0) {
                        // Video progress is stored as a percent capped at 99, so completion only
                        // shows as removal of the entry; 50 of 200 bytes gives 25f.
                        val p = ((uploaded * 100f / total).coerceIn(0f, 99f))
                        _videoUploadProgress.update { it + (clientMsgId to p) }
                    }
                })
            } else if (mediaType == "audio_music") {
                fileBody = ProgressRequestBody(fileBody, { uploaded, total ->
                    if (total > 0) {
                        // Music keeps a 0–1 fraction for the progress bar and a whole percent
                        // capped at 99 for the status; 150 of 200 bytes gives 0.75 and
                        // Uploading(75).
                        val fraction = uploaded.toFloat() / total
                        val pct = (fraction * 100).toInt().coerceIn(0, 99)
                        _uploadProgress.value = fraction
                        _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Uploading(pct)
                    }
                })
            }

            // Music is sent under its original display name; every other type uses the local
            // file's name.
            val filePart = MultipartBody.Part.createFormData(
                "file", origFileName ?: file.name, fileBody
            )
            // circle_video is uploaded as type "video", but the stored and broadcast media type
            // stays "circle_video".
            val uploadType = if (mediaType == "circle_video") "video" else audioMediaType
            val typePart = uploadType.toRequestBody("text/plain".toMediaTypeOrNull())

            // Only voice memos go through the retry wrapper; all other types make a single
            // attempt.
            val response = try {
                if (mediaType == "audio") {
                    uploadMediaWithRetry(typePart, filePart)
                } else {
                    apiService.uploadMedia(typePart, filePart)
                }
            } catch (e: Exception) {
                // The temporary copy is removed before rethrowing, so the outer catch only has to
                // undo the placeholder and progress.
                if (uploadsTempCopy)
                    withContext(Dispatchers.IO) { file.delete() }
                throw e
            }

            // The temporary copy is deleted once the request has finished, whatever the response,
            // because nothing reads it afterwards.
            if (uploadsTempCopy)
                withContext(Dispatchers.IO) { file.delete() }

            if (response.isSuccessful) {
                // The body is read as a map; a missing or non-string "url" yields null, and the
                // message is neither stored nor sent.
                val mediaUrl = (response.body()?.get("url") as String?)?.toAbsoluteUrl()
                if (mediaUrl != null) {
                    // The content tag uses the original mediaType, so an encrypted voice memo has
                    // content "[audio]" while its media type is "audio_e2ee".
                    val msgContent = "[$mediaType]"
                    if (mediaType == "video") {
                        // Video and music fill in the URL on the placeholder inserted at the
                        // start; the other types get their row only now, including the reply
                        // fields.
                        messageDao.updateMessageUrl(clientMsgId, mediaUrl)
                        _videoUploadProgress.update { it - clientMsgId }
                    } else if (mediaType == "audio_music") {
                        messageDao.updateMessageUrl(clientMsgId, mediaUrl)
                        _uploadProgress.value = -1f
                        _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
                    } else {
                        messageDao.insertMessage(
                            MessageEntity(
                                chatId = groupId, senderId = sender.userId, receiverId = groupId,
                                content = msgContent, mediaUrl = mediaUrl,
                                mediaType = audioMediaType, timestamp = System.currentTimeMillis(),
                                isSent = false,
                                replyToMessageId = replyToMessageId,
                                replyToContent = replyToContent,
                                replyToSenderId = replyToSenderId,
                                replyToMediaType = replyToMediaType,
                                clientMessageId = clientMsgId
                            )
                        )
                    }
                    val payload = mutableMapOf<String, Any>(
                        "content_blob" to msgContent,
                        "media_type" to audioMediaType,
                        "media_url" to mediaUrl,
                        "group_id" to groupId,
                        "client_message_id" to clientMsgId,
                        "sender_timestamp" to System.currentTimeMillis()
                    )
                    // Reply keys are added only when present, so a message without a reply sends
                    // none of them.
                    if (replyToContent != null) payload["reply_to_content"] = replyToContent
                    if (replyToSenderId != null) payload["reply_to_sender_id"] = replyToSenderId
                    if (replyToMediaType != null) payload["reply_to_media_type"] = replyToMediaType
                    if (replyToMessageId != null) payload["reply_to_message_id"] = replyToMessageId
                    webSocketManager.sendMessage("group_message", groupId, payload)
                    // The voice recording is removed only once it is uploaded.
                    if (mediaType == "audio") deleteOwnVoiceRecording(uri)
                }
            } else {
                if (mediaType == "video") {
                    messageDao.deleteMessageByClientId(clientMsgId)
                    _videoUploadProgress.update { it - clientMsgId }
                } else if (mediaType == "audio_music") {
                    messageDao.deleteMessageByClientId(clientMsgId)
                    _uploadProgress.value = -1f
                    _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
                } else if (mediaType == "audio") {
                    // The failed voice memo is recorded under its clientMsgId together with the
                    // group and original Uri, so the recording can be uploaded again later.
                    _failedUploads.update { it + (clientMsgId to MainViewModel.PendingUpload(groupId, uri, mediaType, clientMsgId, true)) }
                }
                // The HTTP status code is shown to the user; the voice recording is not deleted on
                // this path.
                _statusMessage.value = "Upload fehlgeschlagen (${response.code()})"
            }
        } catch (e: Exception) {
            // Any failure after the placeholder was inserted removes it and clears that upload's
            // progress; a voice memo keeps its recording for a retry.
            if (mediaType == "video") {
                messageDao.deleteMessageByClientId(clientMsgId)
                _videoUploadProgress.update { it - clientMsgId }
            } else if (mediaType == "audio_music") {
                messageDao.deleteMessageByClientId(clientMsgId)
                _uploadProgress.value = -1f
                _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
            } else if (mediaType == "audio") {
                // Voice memos that throw are queued the same way as those the server rejected.
                _failedUploads.update { it + (clientMsgId to MainViewModel.PendingUpload(groupId, uri, mediaType, clientMsgId, true)) }
            }
            _statusMessage.value = "Upload fehlgeschlagen: ${e.message}"
            Timber.tag("Chat").e(e, "sendGroupMediaMessage failed")
        } finally {
            // This runs on every path after the flag was raised, including the early return for
            // oversized files.
            _isLoading.value = false
        }
    }
}
