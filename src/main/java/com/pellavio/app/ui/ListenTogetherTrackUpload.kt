/*
 * Copies an audio URI into a cache file, uploads it as a Listen Together track for one chat and,
 * on success, refreshes that chat's track list; the uploading flag and status are set first and
 * reset in a finally, so every exit path leaves them idle.
 */
package com.pellavio.app.ui

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.pellavio.app.ui.MainViewModel.MediaUploadStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Lädt einen Track für Listen Together hoch und lädt danach die Trackliste des Chats neu.
 */
suspend fun MainViewModel.uploadListenTogetherTrackFile(uri: Uri, chatId: String) {
    _listenTogetherUploading.value = true
    _mediaUploadStatus.value = MediaUploadStatus.Uploading(0)
    try {
        // Takes the display name from the content provider; a null cursor, an empty result or a
        // null value falls back to a timestamped .mp3 name.
        val fileName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            ?: "music_${System.currentTimeMillis()}.mp3"
        // A name without a dot defaults to mp3, e.g. "Song.FLAC" gives "flac" and "track" gives
        // "mp3".
        val ext = fileName.substringAfterLast('.', "mp3").lowercase()
        val tempFile = File(context.cacheDir, "lt_setup_${System.currentTimeMillis()}.$ext")
        // The inner finally removes the copy even if copying or uploading throws, and
        // NonCancellable lets the deletion run after cancellation.
        val resp = try {
            withContext(Dispatchers.IO) { copyUriToFile(uri, tempFile) }
            apiService.uploadListenTogetherTrack(
                chatId,
                MultipartBody.Part.createFormData("file", fileName, tempFile.asRequestBody("audio/*".toMediaTypeOrNull())),
            )
        } finally {
            // Die temporäre Kopie wird nach dem Upload nicht mehr gebraucht
            withContext(NonCancellable + Dispatchers.IO) { tempFile.delete() }
        }
        // HTTP errors are only logged; returning here skips the refresh.
        if (!resp.isSuccessful) {
            Log.e("ListenTogether", "Upload fehlgeschlagen: HTTP ${resp.code()} – ${resp.errorBody()?.string()}")
            return
        }
        fetchAndApplyListenTogetherTracks(chatId)
    } catch (e: Exception) {
        Log.e("ListenTogether", "Upload Exception: ${e.message}", e)
    } finally {
        _listenTogetherUploading.value = false
        _mediaUploadStatus.value = MediaUploadStatus.Idle
    }
}
