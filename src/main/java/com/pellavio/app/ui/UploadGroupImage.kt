/*
 * Reads a picked image into memory, uploads it as a group's picture, then stores the URL the
 * server returns on the locally saved group and refreshes that group's widgets. Results are
 * reported through the status message.
 */
package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.widget.ContactWidgetProvider
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun MainViewModel.uploadGroupImage(uri: Uri, groupId: String) {
    try {
        // If no stream opens, the function returns without setting any status message.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return

        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        // Only the file name's extension is chosen here; an image/gif upload keeps its gif media
        // type but is named groupimage.jpg.
        val ext = when (mimeType) {
            "image/png"  -> "png"
            "image/webp" -> "webp"
            else         -> "jpg"
        }

        val requestFile = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("file", "groupimage.$ext", requestFile)

        val response = apiService.uploadGroupImage(groupId, body)
        if (response.isSuccessful) {
            // Expects a map body holding the new image path under "url".
            val data = response.body() as Map<*, *>?
            val serverUrl = data?.get("url") as String?
            // Timestamp query forces clients to reload the new image
            val fullUrl = serverUrl?.let {
                val url = toAbsoluteUrl(it)
                "$url?v=${System.currentTimeMillis()}"
            }
            val group = groupDao.getGroupById(groupId)
            // The success message is still shown when the group is not stored locally or no URL
            // came back.
            if (group != null && fullUrl != null) {
                groupDao.insertGroup(group.copy(groupImageUrl = fullUrl))
                ContactWidgetProvider.refreshWidgetsFor(context, true, groupId)
            }
            _statusMessage.value = "Gruppenbild aktualisiert ✓"
        } else {
            _statusMessage.value = "Fehler beim Hochladen des Gruppenbildes"
        }
    } catch (e: Exception) {
        _statusMessage.value = "Fehler: ${e.message}"
    }
}
