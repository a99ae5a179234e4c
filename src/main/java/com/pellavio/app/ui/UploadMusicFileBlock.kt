/*
 * Reads an audio file's bytes from a content Uri on the IO dispatcher and wraps them as the
 * multipart part "file", whose name is built from the detected MIME type. It uploads that part
 * with optional text metadata through apiService.uploadMusicFile. The callback then gets either
 * the parsed response body or an error message.
 */
package com.pellavio.app.ui

import android.net.Uri

import com.pellavio.app.data.network.MusicResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.io.readBytes

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Liest die Audiodatei, lädt sie mit den Metadaten hoch und meldet das Ergebnis auf dem Main-Thread. */
internal suspend fun MainViewModel.uploadMusicFileBlock(
    uri: Uri,
    onResult: (MusicResponse?, String?) -> Unit,
    artist: String?,
    songTitle: String?,
    year: String?,
    lyrics: String?,
    producer: String?,
    previewOffsetSec: Int,
    isPreRelease: Boolean
) {
    try {
        // The use block closes the stream, and readBytes loads the whole file into memory; a null
        // stream makes bytes null.
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: run {
            // This return leaves the whole function, so nothing is uploaded.
            withContext(Dispatchers.Main) { onResult(null, "Datei konnte nicht gelesen werden") }; return
        }
        // MIME-Typ bestimmen: ContentResolver liefert den Typ, sonst audio/mpeg;
        // daraus wird die Dateiendung für den Multipart-Body abgeleitet.
        val detectedMime = context.contentResolver.getType(uri) ?: "audio/mpeg"
        // For example, "audio/x-wav" gives ".wav", so the part is named "music.wav"; an unlisted
        // type such as "audio/opus" falls back to ".mp3" while the body keeps "audio/opus".
        val ext = when (detectedMime) {
            "audio/mpeg", "audio/mp3", "audio/x-mp3" -> ".mp3"
            "audio/ogg", "audio/vorbis", "application/ogg" -> ".ogg"
            "audio/aac", "audio/x-aac" -> ".aac"
            "audio/mp4", "audio/m4a", "audio/x-m4a" -> ".m4a"
            "audio/flac", "audio/x-flac" -> ".flac"
            "audio/wav", "audio/x-wav", "audio/wave" -> ".wav"
            else -> ".mp3"
        }
        val fileName = "music$ext"
        val body = bytes.toRequestBody(detectedMime.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", fileName, body)
        val response = withContext(Dispatchers.IO) {
            // Null or blank metadata strings are passed as null parts. The offset and flag are
            // always sent as text, e.g. 30 becomes "30" and true becomes "true".
            apiService.uploadMusicFile(
                part,
                artist?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull()),
                songTitle?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull()),
                year?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull()),
                lyrics?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull()),
                producer?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull()),
                previewOffsetSec.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                isPreRelease.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            )
        }
        // isSuccessful covers HTTP 2xx, yet body() may still be null.
        if (response.isSuccessful) {
            withContext(Dispatchers.Main) { onResult(response.body(), null) }
        } else {
            // For example, HTTP 413 yields "Musik-Upload fehlgeschlagen (413)".
            withContext(Dispatchers.Main) { onResult(null, "Musik-Upload fehlgeschlagen (${response.code()})") }
        }
    } catch (e: Exception) {
        // e.message can be null, so the callback may receive null for both arguments.
        withContext(Dispatchers.Main) { onResult(null, e.message) }
    }
}
