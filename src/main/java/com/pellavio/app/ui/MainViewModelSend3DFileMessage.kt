/*
 * Sends a picked 3D print file as a chat message by copying it to a temporary file, uploading it
 * as multipart with progress, optionally uploading a texture, building a JSON content blob,
 * storing the message in the local database and then sending it over WebSocket. The ViewModel
 * state flows _mediaUploadStatus, _isLoading and _statusMessage report each stage to the UI. The
 * outer finally resets status and loading on every exit, including the early returns. Temporary
 * files are deleted under NonCancellable, so cancelling the coroutine during an upload still
 * removes them.
 */
package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import timber.log.Timber
import java.util.UUID

/**
 * 3D-Druckdatei als Nachricht versenden.
 *
 * Ablauf:
 *  1. Datei in eine temporäre Datei kopieren
 *  2. Upload → liefert file_url + preview_url + filename + file_size
 *  3. Optional: Textur hochladen → texture_url
 *  4. JSON-Blob { file_url, preview_url, filename, file_size, texture_url?, price? } lokal speichern
 *  5. Nachricht (media_type = "3dprint") per WebSocket senden
 *
 * Die vom Server gelieferten URLs werden per toAbsoluteUrl() absolut gemacht.
 */
internal suspend fun MainViewModel.send3DFileMessage(
    textureUri: Uri?,
    chatId: String,
    isGroup: Boolean,
    uri: Uri,
    price: Int
) {
    // Returning here happens before the try block, so status and loading are left untouched when
    // no user is present.
    val user = _currentUser.value ?: return
    _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Processing
    _isLoading.value = true
    try {
        // 1. Dateiname ermitteln und in temporäre Datei kopieren
        val filename = withContext(Dispatchers.IO) { getOriginalName(uri) }
        // A null original name is passed to the copy as an empty string, but the possibly null
        // filename itself is still used for the multipart part.
        val cacheFile = withContext(Dispatchers.IO) { copyToTempFile(this@send3DFileMessage, filename.orEmpty(), uri) }

        // 2. Dateigrösse prüfen (max. 80 MB)
        if (cacheFile.length() > MAX_UPLOAD_BYTES) {
            // The file is deleted here because the cleanup finally below only wraps the upload
            // call.
            withContext(Dispatchers.IO) { cacheFile.delete() }
            _statusMessage.value = "Datei zu groß (max. 80 MB)"
            return
        }

        // 3. Multipart-Upload mit Fortschrittsanzeige (höchstens 99 %, bis die Antwort da ist)
        val origPart  = cacheFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        val progressBody = ProgressRequestBody(origPart, { bytesSent, totalBytes ->
            if (totalBytes > 0) {
                // Percent is clamped to 99 so completion is only shown after the response, e.g. 40
                // of 80 bytes gives 50, while 80 of 80 gives 100 and is shown as 99; a total of 0
                // or less skips the update.
                val pct = (bytesSent * 100f / totalBytes).toInt().coerceIn(0, 99)
                _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Uploading(pct)
            }
        })
        val filePart = MultipartBody.Part.createFormData("file", filename, progressBody)

        // Set before the call so the UI shows uploading even before the first progress callback
        // fires.
        _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Uploading(0)

        val uploadResponse = try {
            apiService.upload3dFile(filePart)
        } finally {
            // Runs whether the upload returns or throws; NonCancellable lets the deletion finish
            // even if the coroutine was cancelled.
            withContext(NonCancellable + Dispatchers.IO) { cacheFile.delete() }  // Temporäre Datei aufräumen
        }

        if (!uploadResponse.isSuccessful) {
            val errBody = uploadResponse.errorBody()?.string() ?: ""
            // The HTTP code and raw error body are shown to the user and logged; the finally still
            // resets the upload status.
            _statusMessage.value = "3D-Upload fehlgeschlagen (${uploadResponse.code()}): $errBody"
            Timber.tag("Chat").e("3D-Upload HTTP ${uploadResponse.code()}: $errBody")
            return
        }

        // 4. Upload-Antwort auswerten
        val body = uploadResponse.body()
            ?: run {
                _statusMessage.value = "3D-Upload: Keine Server-Antwort (Body null)"
                Timber.tag("Chat").e("send3DFileMessage: response.body() is null despite 200")
                return
            }

        // Status switches here once the upload has succeeded, before URLs are made absolute and
        // the texture is handled.
        _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.GeneratingPreview

        // 5. Absolute URLs erzeugen
        val fileUrl    = toAbsoluteUrl(body.fileUrl)
        val previewUrl = toAbsoluteUrl(body.previewUrl)

        // 6. Optionale Textur hochladen (falls ausgewählt)
        var textureUrl = ""
        // Any failure in the texture step is caught locally, so textureUrl stays empty and the
        // message is still sent without a texture.
        if (textureUri != null) {
            try {
                val textureFilename = withContext(Dispatchers.IO) { getTextureName(textureUri) }
                val texFile = withContext(Dispatchers.IO) { copyTextureToTempFile(textureFilename, textureUri) }
                val texPart = MultipartBody.Part.createFormData(
                    "file", textureFilename,
                    texFile.asRequestBody("image/*".toMediaTypeOrNull())
                )
                val texResponse = try {
                    apiService.upload3dFile(texPart)
                } finally {
                    withContext(NonCancellable + Dispatchers.IO) { texFile.delete() }
                }
                if (texResponse.isSuccessful) {
                    // A failed texture response is ignored silently; a missing body passes an
                    // empty string to toAbsoluteUrl.
                    textureUrl = toAbsoluteUrl(texResponse.body()?.fileUrl ?: "")
                }
            } catch (e: Exception) {
                Timber.tag("Chat").w("Textur-Upload fehlgeschlagen: ${e.message}")
                // Nicht fatal: Datei kommt trotzdem ohne Textur an
            }
        }

        // 7. Metadaten-JSON für den Nachrichteninhalt erstellen
        val contentJson = JSONObject().apply {
            put("file_url", fileUrl)
            put("preview_url", previewUrl)
            put("filename", body.filename)
            put("file_size", body.fileSize)
            // texture_url is only written when the texture step produced a non-empty URL.
            if (textureUrl.isNotEmpty()) put("texture_url", textureUrl)
            // Only a positive price is stored, so 0 or a negative value leaves the key out.
            if (price > 0)         put("price", price)
        }.toString()

        // 8. Nachricht in die lokale DB einfügen
        val clientMessageId = UUID.randomUUID().toString()
        // The row is inserted before the WebSocket send and shares clientMessageId with the sent
        // payload; receiverId is set to the chat id.
        val localMsg = MessageEntity(
            chatId = chatId,
            senderId = user.userId,
            receiverId = chatId,
            content = contentJson,
            mediaUrl = fileUrl,
            mediaType = "3dprint",
            timestamp = System.currentTimeMillis(),
            isRead = false,
            clientMessageId = clientMessageId,
            deliveryStatus = 0
        )
        messageDao.insertMessage(localMsg)
        Timber.tag("Chat").d("3D-Datei in Room eingefügt: chatId=$chatId mediaType=3dprint content=${contentJson.take(80)}")

        // 9. Über WebSocket senden
        if (isGroup) {
            // Group messages additionally carry group_id and sender_timestamp, read freshly here
            // and so possibly later than the local row's timestamp.
            webSocketManager.sendMessage("group_message", chatId, mapOf(
                "content_blob" to contentJson,
                "media_type" to "3dprint",
                "media_url" to fileUrl,
                "group_id" to chatId,
                "client_message_id" to clientMessageId,
                "sender_timestamp" to System.currentTimeMillis()
            ))
        } else {
            webSocketManager.sendMessage("message", chatId, mapOf(
                "content_blob" to contentJson,
                "media_type" to "3dprint",
                "media_url" to fileUrl,
                "client_message_id" to clientMessageId
            ))
        }

    } catch (e: Exception) {
        // Catches failures from every step, including the database insert and the WebSocket send,
        // and shows the exception message.
        _statusMessage.value = "3D-Upload fehlgeschlagen: ${e.message}"
        Timber.tag("Chat").e(e, "send3DFileMessage failed")
    } finally {
        // Status immer zurücksetzen (egal ob Erfolg oder Fehler)
        _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
        _isLoading.value = false
    }
}
