/*
 * Sends a chat message carrying an image, video, circle video, music file or voice memo. It turns
 * the source Uri into a local file, may shrink or encrypt it, and uploads it as a multipart
 * request. It then either fills in the URL of a placeholder row or inserts a new message, and
 * announces the message over the WebSocket. Progress, thumbnails, waveforms and music metadata
 * live in MainViewModel flows and caches keyed first by clientId and then by the final server URL.
 * Failures or cancellations inside the main try reset the matching progress, and for images,
 * videos and voice memos they also record a PendingUpload keyed by clientId.
 */
package com.pellavio.app.ui

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.pellavio.app.SpeedTestHelper
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.MusicMetadataEntity
import com.pellavio.app.ui.MainViewModel.MediaUploadStatus
import com.pellavio.app.ui.MainViewModel.PendingUpload
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * clientId is the shared key for the placeholder row, the progress maps, the thumbnail cache,
 * failedUploads and activeUploadJobs, so it must stay unique per pending send. The reply fields go
 * into the video and audio placeholders and into the WebSocket payload.
 */
internal suspend fun MainViewModel.sendMediaMessageJob(
mediaType: String,
chatId: String,
replyToContent: String?,
replyToSenderId: String?,
replyToMediaType: String?,
clientId: String,
replyToMessageId: String?,
uri: Uri
) {
    // Set before any work starts; the finally block at the end of the try clears it again.
    _isLoading.value = true
    val user = _currentUser.value ?: return

    // Decentralized mode refuses only the image and video types; music and voice memos still go
    // through.
    if (_userPrefs.value.decentralizedMode &&
        (mediaType == "image" || mediaType == "video" || mediaType == "circle_video")) {
        _isLoading.value = false
        _statusMessage.value = "Dezentral-Modus: Bild- und Videoversand sind deaktiviert."
        return
    }

    // Für Video- und Audio-Uploads: Platzhalter-Nachricht sofort in DB einfügen
    if (mediaType == "video" || mediaType == "circle_video" || mediaType == "audio_music" || mediaType == "audio") {
        // Inserted before the file is copied so the chat shows the message at once with a null
        // mediaUrl. Later steps find the row again by clientMessageId. On success they fill in the
        // URL; on failure they delete it for audio types.
        val placeholder = MessageEntity(
            chatId = chatId,
            senderId = user.userId,
            receiverId = chatId,
            content = "[$mediaType]",
            mediaUrl = null,
            mediaType = mediaType,
            timestamp = System.currentTimeMillis(),
            replyToContent = replyToContent,
            replyToSenderId = replyToSenderId,
            replyToMediaType = replyToMediaType,
            clientMessageId = clientId,
            deliveryStatus = 0,
            replyToMessageId = replyToMessageId
        )
        messageDao.insertMessage(placeholder)

        // Fortschritt initialisieren (vor dem Kopieren)
        if (mediaType == "video" || mediaType == "circle_video") {
            // The video progress map uses sentinel values per clientId. -1 means the file is being
            // prepared, 0 to 99 is upload progress, and -2 marks failure or cancellation. The key
            // is removed on success.
            _videoUploadProgress.update { it + (clientId to -1f) } // -1 = Videodatei wird vorbereitet
        } else if (mediaType == "audio_music") {
            // Music and voice memos use a single shared value, not one keyed by clientId; -1 hides
            // the indicator.
            _uploadProgress.value = 0f
        } else {
            _voiceUploadProgress.value = 0f
        }
    }

// CancellationException is caught before Exception because it is itself an Exception subclass. In
// the reverse order the cancellation branch could never be reached.
try {
    var realFileName: String? = null
    // Produces the local File to upload. For music it also captures the original display name,
    // which later replaces the generated cache name as the multipart file name.
    val file = run {
        if (mediaType == "video" || mediaType == "circle_video") {
            val videoFile = prepareVideoForUpload(uri, clientId)
            // Vorschaubild der vorbereiteten Videodatei unter der clientId zwischenspeichern
            withContext(Dispatchers.IO) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(videoFile.absolutePath)
                    // frameAtTime may be null when no frame can be decoded; in that case no
                    // thumbnail is cached.
                    retriever.frameAtTime?.let { thumb ->
                        _videoThumbnailCache.put(clientId, thumb)
                        // The map flow is rebuilt from a snapshot of the cache, so collectors
                        // receive a new map instance rather than a mutated one.
                        _videoThumbnailMap.value = buildMap { putAll(_videoThumbnailCache.snapshot()) }
                    }
                } finally {
                    retriever.release()
                }
            }
            // Moves the entry from -1 (preparing) to 0 once the file is ready, just before the
            // upload starts.
            _videoUploadProgress.update { it + (clientId to 0f) }
            videoFile
        } else if (mediaType == "audio_music") {
            // Musik: Dateiname aus Quelle übernehmen, Endung bewahren
            val fileName = context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                ?: "audio_${System.currentTimeMillis()}.mp3"
            realFileName = fileName
            // Keeps the source extension, lowercased. With no dot in the name the default "mp3" is
            // used, so "Song.FLAC" gives "flac" and "Track" gives "mp3".
            val ext = fileName.substringAfterLast('.', "mp3").lowercase()
            // The timestamp keeps successive music copies apart in the cache directory. This copy
            // is deleted after the upload attempt or when it is too large.
            val cacheFile = File(context.cacheDir, "music_${System.currentTimeMillis()}.$ext")
            withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    cacheFile.outputStream().use { output -> input.copyTo(output) }
                }
            }
            cacheFile
        } else {
            // Sprachmemos und andere Dateien direkt kopieren
            uriToFile(uri, mediaType)
                ?: throw Exception("Datei nicht lesbar")
        }
    }

    // Bilder für den Upload aufbereiten, Qualität abhängig von der zuletzt gemessenen Upload-Geschwindigkeit
    val fileToUpload = if (mediaType == "image") {
        // The last measured upload speed in Mbps is passed on so image preparation can choose its
        // quality. The result replaces the original file for every later step.
        val uploadMbps = SpeedTestHelper.getLastUploadSpeedMbps(context)
        prepareImageForUpload(file, clientId, uploadMbps)
    } else file

    // Sprachnachrichten-Verschlüsselung mit gemeinsamem Konversationsschlüssel (E2EE)
    // Verschlüsselung optional: nur wenn mediaEncryptionEnabled-Präferenz aktiv ist
    var mediaTypeForSend = mediaType
    if (mediaType == "audio" && _userPrefs.value.mediaEncryptionEnabled) {
        // The whole voice memo is read into memory. The same file is then overwritten in place
        // with the ciphertext before upload.
        val fileBytes = fileToUpload.readBytes()
        val encryptedBytes = CryptoManager.encryptBytesWithConversationKey(chatId, fileBytes)
        // Schlägt die Verschlüsselung fehl, wird die Sprachnachricht nicht gesendet
        if (encryptedBytes == null) {
            throw Exception("Verschlüsselung fehlgeschlagen")
        }
        withContext(Dispatchers.IO) { fileToUpload.writeBytes(encryptedBytes) }
        // The changed type is sent as the upload type part, stored on the row and put into the
        // WebSocket payload. The message content stays "[audio]".
        mediaTypeForSend = "audio_e2ee"
    }

    // Für Bilder Platzhalter-Nachricht einfügen (Progress 0%)
    if (mediaType == "image") {
        // Unlike video and audio, the image placeholder is inserted only after preparation, and it
        // carries no reply fields.
        val placeholder = MessageEntity(
            chatId = chatId,
            senderId = user.userId,
            receiverId = chatId,
            content = "[image]",
            mediaUrl = null,
            mediaType = "image",
            timestamp = System.currentTimeMillis(),
            clientMessageId = clientId,
            deliveryStatus = 0
        )
        messageDao.insertMessage(placeholder)
        _imageUploadProgress.update { it + (clientId to 0f) }
    }

    // Video and music go up from a temporary copy, which is deleted on every way out.
    val uploadsTempCopy = mediaType == "video" || mediaType == "circle_video" || mediaType == "audio_music"
    // Oversized files are rejected before any network call. Each branch removes the placeholder
    // and resets the progress state set up earlier for its type; a voice memo also loses its
    // recording here.
    if (fileToUpload.length() > MAX_UPLOAD_BYTES) {
        if (uploadsTempCopy)
            withContext(Dispatchers.IO) { fileToUpload.delete() }
        when (mediaType) {
            "video", "circle_video" -> {
                messageDao.deleteMessageByClientId(clientId)
                _videoUploadProgress.update { it - clientId }
            }
            "audio_music" -> {
                messageDao.deleteMessageByClientId(clientId)
                _uploadProgress.value = -1f
                _mediaUploadStatus.value = MediaUploadStatus.Idle
            }
            "audio" -> {
                messageDao.deleteMessageByClientId(clientId)
                _voiceUploadProgress.value = -1f
                deleteOwnVoiceRecording(uri)
            }
            "image" -> {
                messageDao.deleteMessageByClientId(clientId)
                _imageUploadProgress.update { it - clientId }
            }
        }
        _statusMessage.value = "Datei zu groß (max. 80 MB)"
        _isLoading.value = false
        return
    }

    val contentTypeValue = when (mediaType) {
        "image" -> "image/jpeg"
        "audio" -> "audio/*"
        "audio_music" -> "audio/*"
        "video", "circle_video" -> "video/mp4"
        else -> "*/*"
    }
    val rawBody = fileToUpload.asRequestBody(contentTypeValue.toMediaTypeOrNull())
    // Progress callbacks are capped below completion. With 512 of 2048 bytes written, a voice memo
    // shows 0.25 and an image or video shows 25. At 2048 of 2048 they stop at 0.99 or 99, so
    // completion is shown only by the success handling below.
    val requestFile = when (mediaType) {
        "audio" -> ProgressRequestBody(rawBody, onProgress = { written, total ->
            if (total > 0) _voiceUploadProgress.value = (written.toFloat() / total).coerceIn(0f, 0.99f)
        })
        "image" -> ProgressRequestBody(rawBody, onProgress = { written, total ->
            if (total > 0) {
                val pct = (written * 100f / total).coerceIn(0f, 99f)
                _imageUploadProgress.update { it + (clientId to pct) }
            }
        })
        "audio_music" -> ProgressRequestBody(rawBody, onProgress = { written, total ->
            if (total > 0) {
                val frac = written.toFloat() / total
                // Music tracks two views of the same progress: the uncapped fraction for the
                // progress flow and a whole percentage capped at 99 for the status. For example,
                // 0.257 gives 25.
                val pct  = (frac * 100).toInt().coerceIn(0, 99)
                _uploadProgress.value        = frac
                _mediaUploadStatus.value     = MediaUploadStatus.Uploading(pct)
            }
        })
        "video", "circle_video" -> ProgressRequestBody(rawBody, onProgress = { written, total ->
            if (total > 0) {
                val pct = (written * 100f / total).coerceIn(0f, 99f)
                _videoUploadProgress.update { it + (clientId to pct) }
            }
        })
        else -> rawBody
    }
    // The form field is always named "file". Music uses its original display name; other types use
    // the local file's name.
    val body = MultipartBody.Part.createFormData("file", realFileName ?: fileToUpload.name, requestFile)

    // Kreisvideos werden als normales Video hochgeladen
    val uploadMediaType = when (mediaType) {
        "circle_video" -> "video"
        else -> mediaTypeForSend
    }
    // A circle video is declared as "video" here, while its local row and the WebSocket payload
    // keep "circle_video".
    val typePart     = uploadMediaType.toRequestBody("text/plain".toMediaTypeOrNull())

    // Sprachmemos: Upload mit Wiederholungsversuchen
    val uploadResponse = try {
        if (mediaType == "audio") {
            uploadMediaWithRetry(typePart, body)
        } else {
            apiService.uploadMedia(typePart, body)
        }
    } catch (e: Exception) {
        if (uploadsTempCopy)
            withContext(Dispatchers.IO) { fileToUpload.delete() }
        throw e
    }

    // Temporäre Datei nach Upload löschen (Video und Musik)
    if (uploadsTempCopy) {
        // Deleted as soon as the response arrives, whether the server accepted the upload or not.
        withContext(Dispatchers.IO) { fileToUpload.delete() }
    }

    // Images and videos keep their placeholder and are recorded as PendingUpload for a later
    // retry. Audio types drop their placeholder instead; a voice memo keeps its recording and is
    // recorded as PendingUpload too.
    if (!uploadResponse.isSuccessful) {
        when (mediaType) {
            "video", "circle_video" -> {
                _videoUploadProgress.update { it + (clientId to -2f) }
                // The failed video keeps its placeholder, marked -2. The PendingUpload stores the
                // original uri, not the deleted temporary copy.
                _failedUploads.update { it + (clientId to PendingUpload(chatId, uri, mediaType, clientId)) }
            }
            "audio_music" -> {
                messageDao.deleteMessageByClientId(clientId)
                _uploadProgress.value = -1f
                _mediaUploadStatus.value = MediaUploadStatus.Idle
            }
            "audio" -> {
                messageDao.deleteMessageByClientId(clientId)
                _voiceUploadProgress.value = -1f
                // The voice memo placeholder is removed, but a PendingUpload is still recorded and
                // the recording itself is kept on this path.
                _failedUploads.update { it + (clientId to PendingUpload(chatId, uri, mediaType, clientId)) }
            }
            // Bild-Platzhalter bleibt erhalten, Fortschritt=-2f markiert den fehlgeschlagenen Upload
            "image" -> {
                _imageUploadProgress.update { it + (clientId to -2f) }
                _failedUploads.update { it + (clientId to PendingUpload(chatId, uri, mediaType, clientId)) }
            }
        }
        // The status shows the HTTP code. The return skips the WebSocket send, while the finally
        // block still clears isLoading and the active job entry.
        _statusMessage.value = "Upload fehlgeschlagen (${uploadResponse.code()})"
        return
    }

    val data = uploadResponse.body()
    // Ohne URL in der Antwort wird nichts weiter gesendet
    val mediaUrl = (data?.get("url") as? String)?.toAbsoluteUrl() ?: return
    // Content is built from the original type, so a circle video gets "[circle_video]" and an
    // encrypted memo gets "[audio]".
    val messageContent = "[$mediaType]"

    // Platzhalter-Nachrichten erhalten die endgültige URL; andere Typen werden neu eingefügt
    when (mediaType) {
        "audio" -> {
            // Sets the final URL and, when the memo was encrypted, the "audio_e2ee" type in one
            // update.
            messageDao.updateMessageUrlAndMediaType(clientId, mediaUrl, mediaTypeForSend)
            // Sprachmessage: Upload abgeschlossen – Fortschrittsanzeige ausblenden
            _voiceUploadProgress.value = -1f
            // Waveform-Cache vom lokalen Pfad auf die endgültige mediaUrl übertragen
            uri.path?.let { path ->
                _waveformCache.get(path)?.let { wd ->
                    _waveformCache.put(mediaUrl, wd)
                    // Copies the waveform stored under the recording's local path to the media URL
                    // key; the path entry also stays in the cache.
                    _waveformMap.value = buildMap { putAll(_waveformCache.snapshot()) }
                }
            }
            // Voice memo upload files are removed only on this success path, and the recording at
            // uri is deleted right after.
            withContext(Dispatchers.IO) { fileToUpload.delete() }
            // Eigene Sprachaufnahme erst nach dem Upload löschen
            deleteOwnVoiceRecording(uri)
        }
        "video", "circle_video" -> {
            messageDao.updateMessageUrl(clientId, mediaUrl)
            // Upload war erfolgreich → aus Fortschritts-Map entfernen.
            // Thumbnail auf endgültige URL rekeyen.
            _videoUploadProgress.update { it - clientId }
            // The thumbnail is copied to the media URL key, so both the clientId and the URL map
            // to the same bitmap.
            _videoThumbnailCache[clientId]?.let { thumb ->
                _videoThumbnailCache.put(mediaUrl, thumb)
                _videoThumbnailMap.value = buildMap { putAll(_videoThumbnailCache.snapshot()) }
            }
        }
        "audio_music" -> {
            messageDao.updateMessageUrl(clientId, mediaUrl)
            // Titel/Interpret, Cover und Dauer direkt aus der Upload-Response
            try {
                val resolvedTitle  = (data?.get("title")  as? String)?.takeIf { it.isNotBlank() }
                val resolvedArtist = (data?.get("artist") as? String)?.takeIf { it.isNotBlank() }
                val coverUrl       = (data?.get("cover_url") as? String)?.toAbsoluteUrl()
                // The server duration is read as a decimal string of seconds, so "183.5" becomes
                // 183500 ms. A missing or non-numeric value gives 0.
                val durationMs     = (data?.get("duration") as? String)
                    ?.toDoubleOrNull()?.let { (it * 1000).toLong() } ?: 0L

                // A blank title or artist is stored as null, so the cache can hold a pair of two
                // nulls.
                _musicTitleArtistCache.put(mediaUrl, Pair(resolvedTitle, resolvedArtist))

                // Cover herunterladen (IO-Thread), dekodieren und im Cache-Verzeichnis ablegen
                var coverPath: String? = null
                if (coverUrl != null) {
                    // A failed download becomes null and skips the cover without failing the send.
                    val coverBytes = withContext(Dispatchers.IO) { runCatching { URL(coverUrl).readBytes() }.getOrNull() }
                    if (coverBytes != null) {
                        val bmp = decodeSampledBitmap(coverBytes)
                        if (bmp != null) {
                            _musicCoverCache.put(mediaUrl, bmp)
                            val coverDir = File(context.cacheDir, "music_covers").apply { mkdirs() }
                            // Cover files are named after the URL's hash code, so an upload
                            // returning the same URL overwrites the same file. A negative hash
                            // just yields a name starting with "-".
                            val coverFile = File(coverDir, mediaUrl.hashCode().toString() + ".jpg")
                            coverPath = try {
                                withContext(Dispatchers.IO) { coverFile.writeBytes(coverBytes) }
                                coverFile.absolutePath
                            } catch (_: Exception) {
                                null
                            }
                        }
                    }
                }

                // Metadaten in DB persistieren
                try {
                    // Metadata is written even when the cover step left coverPath null. Errors
                    // here are swallowed like the rest of the metadata block.
                    musicMetadataDao.upsert(
                        MusicMetadataEntity(
                            url       = mediaUrl,
                            title     = resolvedTitle,
                            artist    = resolvedArtist,
                            coverPath = coverPath,
                            durationMs = durationMs,
                            cachedAt  = System.currentTimeMillis()
                        )
                    )
                } catch (_: Exception) {}

            } catch (_: Exception) {
                // Metadatenfehler dürfen den Upload nicht blockieren
            }
            // Upload-Fortschrittsanzeige ausblenden
            _uploadProgress.value = -1f
            // Reached both after complete metadata handling and after a metadata error, so a
            // successful music upload hides its progress either way.
            _mediaUploadStatus.value = MediaUploadStatus.Idle
        }
        "image" -> {
            messageDao.updateMessageUrl(clientId, mediaUrl)
            // Lade-Fortschritt und Retry-Eintrag aufräumen
            _imageUploadProgress.update { it - clientId }
            _failedUploads.update { it - clientId }
            // Also drops any earlier failure entry for this clientId, then deletes the prepared
            // image file.
            withContext(Dispatchers.IO) { fileToUpload.delete() }
        }
        else -> {
            // Reached only for media types that had no placeholder inserted. Self notes are stored
            // with delivery state 3.
            messageDao.insertMessage(MessageEntity(
                chatId            = chatId,
                senderId          = user.userId,
                receiverId        = chatId,
                content           = messageContent,
                mediaUrl          = mediaUrl,
                mediaType         = mediaType,
                timestamp         = System.currentTimeMillis(),
                clientMessageId   = clientId,
                deliveryStatus    = if (chatId == "self_notes") 3 else 0,
            ))
        }
    }

// Self notes never go over the WebSocket. Their row is marked delivered locally instead, which
// also covers the placeholder types whose rows were inserted with delivery state 0.
if (chatId != "self_notes") {
    // Nachricht mit Medien-URL per WebSocket versenden
    webSocketManager.sendMessage("message", chatId, buildMap {
        // Reply keys are added only when non-null, so a plain send carries exactly these four
        // entries.
        put("content_blob", messageContent)
        put("media_type", mediaTypeForSend)
        put("media_url", mediaUrl)
        put("client_message_id", clientId)
        if (replyToContent != null) { put("reply_to_content", replyToContent) }
        if (replyToSenderId != null) { put("reply_to_sender_id", replyToSenderId) }
        if (replyToMediaType != null) { put("reply_to_media_type", replyToMediaType) }
        if (replyToMessageId != null) { put("reply_to_message_id", replyToMessageId) }
    })
} else {
    messageDao.markSelfNoteDelivered(clientId)
}
} catch (e: CancellationException) {
    // Abbruch: Upload-Status je nach Medientyp zurücksetzen, ohne Fehlermeldung.
    // Die CancellationException wird hier nicht weitergeworfen.
    when (mediaType) {
        "video", "circle_video" -> {
            // Cancellation is handled like a failure, with a retryable entry for video, image and
            // voice memo, but no status message is shown.
            _videoUploadProgress.update { it + (clientId to -2f) }
            // The entry stays at -2 with a PendingUpload, just as after an HTTP failure, so
            // cancellation and failure look the same in the progress map.
            _failedUploads.update { it + (clientId to PendingUpload(chatId, uri, mediaType, clientId)) }
        }
        "audio_music" -> {
            messageDao.deleteMessageByClientId(clientId)
            _uploadProgress.value = -1f
            _mediaUploadStatus.value = MediaUploadStatus.Idle
        }
        "audio" -> {
            messageDao.deleteMessageByClientId(clientId)
            _voiceUploadProgress.value = -1f
            _failedUploads.update { it + (clientId to PendingUpload(chatId, uri, mediaType, clientId)) }
        }
        "image" -> {
            _imageUploadProgress.update { it + (clientId to -2f) }
            _failedUploads.update { it + (clientId to PendingUpload(chatId, uri, mediaType, clientId)) }
        }
    }
    Timber.tag("Chat").d("sendMediaMessage abgebrochen: $clientId")
} catch (e: Exception) {
    when (mediaType) {
        "video", "circle_video" -> {
            _videoUploadProgress.update { it + (clientId to -2f) }
            _failedUploads.update { it + (clientId to PendingUpload(chatId, uri, mediaType, clientId)) }
        }
        "image" -> {
            _imageUploadProgress.update { it + (clientId to -2f) }
            _failedUploads.update { it + (clientId to PendingUpload(chatId, uri, mediaType, clientId)) }
        }
        "audio_music" -> {
            // Music is never made retryable: its placeholder is deleted and no PendingUpload is
            // recorded.
            messageDao.deleteMessageByClientId(clientId)
            _uploadProgress.value = -1f
            _mediaUploadStatus.value = MediaUploadStatus.Idle
        }
        "audio" -> {
            messageDao.deleteMessageByClientId(clientId)
            _voiceUploadProgress.value = -1f
            _failedUploads.update { it + (clientId to PendingUpload(chatId, uri, mediaType, clientId)) }
        }
    }
    // e.message can be null, in which case the text ends with "null".
    _statusMessage.value = "Upload fehlgeschlagen: ${e.message}"
    Timber.tag("Chat").e(e, "sendMediaMessage failed")
} finally {
    // Sicherheitsnetz: isLoading und activeUploadJobs sind garantiert aufgeräumt, auch wenn
    // eine Exception durch alle catch-Blöcke rutscht oder die Coroutine anderweitig beendet wird.
    _isLoading.value = false
    // Runs on every exit from the try, including the early returns for too-large files, HTTP
    // errors and a missing URL.
    activeUploadJobs.remove(clientId)
}
}
