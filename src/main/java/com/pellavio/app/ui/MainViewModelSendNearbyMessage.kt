/*
 * Sends a chat message in a nearby match, first uploading a local image on the IO dispatcher when
 * the media type is image, plus a blurred preview for the view modes "once" and "twice". A
 * successful reply joins the nearby message list and becomes its match's last-message preview;
 * errors are only logged.
 */
package com.pellavio.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.network.NearbySendMessageRequest

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import timber.log.Timber

fun MainViewModel.sendNearbyMessage(
    matchId: String,
    content: String,
    imageUri: Uri?,
    mediaType: String,
    viewMode: String,
    directMediaUrl: String?
) {
    viewModelScope.launch {
        val tag = "Nearby"
        try {
            var finalMediaUrl: String? = directMediaUrl
            var previewUrl: String? = null

            // 1. Bild hochladen
            if (imageUri != null && mediaType == "image") {
                withContext(Dispatchers.IO) {
                    // If uriToFile yields null the IO block ends early, and the message still goes
                    // out with directMediaUrl and no preview.
                    val imgFile = uriToFile(imageUri) ?: return@withContext
                    val body = imgFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                    val part = MultipartBody.Part.createFormData("file", imgFile.name, body)

                    val uploadResp = apiService.uploadNearbyChatImage(part)
                    // A failed upload ends here, so no image message goes out without its picture.
                    if (!uploadResp.isSuccessful) throw Exception("Upload fehlgeschlagen (${uploadResp.code()})")
                    // Replaces directMediaUrl; a success body without a "url" entry leaves the
                    // message with no media URL.
                    finalMediaUrl = uploadResp.body()?.get("url")

                    // Vorschaubild generieren bei limitierten Modi
                    if (viewMode == "once" || viewMode == "twice") {
                        val original = BitmapFactory.decodeFile(imgFile.absolutePath)
                        if (original != null) {
                            val blurred = generateBlurredPreview(original)
                            // The original bitmap is freed once the blurred copy exists, since
                            // only the blurred one is written out.
                            original.recycle()
                            val previewFile = File(imgFile.parent, "preview_${imgFile.name}")
                            previewFile.outputStream().use {
                                blurred.compress(Bitmap.CompressFormat.JPEG, 70, it)
                            }
                            blurred.recycle()
                            val previewBody = previewFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                            val previewPart = MultipartBody.Part.createFormData("file", previewFile.name, previewBody)
                            val previewResp = apiService.uploadNearbyChatImage(previewPart)
                            // A failed preview upload is not fatal: previewUrl stays null and the
                            // message is still sent.
                            if (previewResp.isSuccessful) previewUrl = previewResp.body()?.get("url")
                            // The temporary preview file is removed after its upload, whether or
                            // not that upload succeeded.
                            previewFile.delete()
                        }
                    }
                }
            }

            // 2. Nachricht senden
            val resp = apiService.sendNearbyMessage(
                matchId,
                NearbySendMessageRequest(
                    content = content,
                    media_url = finalMediaUrl,
                    preview_url = previewUrl,
                    media_type = mediaType,
                    view_mode = viewMode
                )
            )

            if (resp.isSuccessful) {
                resp.body()?.let { msg ->
                    // Zur Nachrichten-Liste hinzufügen
                    if (_nearbyMessages.value.none { it.id == msg.id }) {
                        _nearbyMessages.value = _nearbyMessages.value + msg
                    }
                    // Match-Vorschau aktualisieren
                    val preview = msg.content?.takeIf { it.isNotBlank() } ?: "[${msg.mediaType}]"
                    _nearbyMatches.value = _nearbyMatches.value.map { match ->
                        if (match.id == matchId) match.copy(
                            lastMsg = preview,
                            lastMsgAt = msg.createdAt
                        ) else match
                    }
                }
            }
        } catch (e: Exception) {
            // No callback or status message is set on failure, so the caller sees no error beyond
            // this log.
            Timber.tag(tag).e(e, "sendNearbyMessage fehlgeschlagen")
        }
    }
}
