/*
 * Uploads a spark built from several images plus an optional audio track, reporting progress
 * through onProgress and the outcome through onResult. Each image is read on the IO dispatcher and
 * becomes a "files" part. The audio becomes an "audio_file" part. The text fields pass through
 * toTextBody, so a null argument gives a null body. Progress moves from 0.1, up to 0.8 across the
 * images, then 0.85 and 1. On success the returned content is prepended to _vipFeed. Every path
 * ends in one onResult call on the Main dispatcher.
 */
package com.pellavio.app.ui

import android.net.Uri

import com.pellavio.app.data.network.CreatorContentResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// ================================================================================================
// SPARKS
// ================================================================================================

internal suspend fun MainViewModel.uploadSparkImages(
    uris: List<Uri>,
    audioUri: Uri?,
    title: String,
    description: String,
    category: String,
    musicTitle: String?,
    musicArtist: String?,
    musicCoverUrl: String?,
    soundOriginSparkId: String?,
    musicId: String?,
    onProgress: (Float) -> Unit,
    onResult: (CreatorContentResponse?, String?) -> Unit
) {
    try {
        onProgress(0.1f)

        val imageParts = mutableListOf<MultipartBody.Part>()
        // A URI whose stream cannot be opened is skipped without error, but its index is still
        // used, so filenames can have gaps such as img_000 then img_002.
        uris.forEachIndexed { index, uri ->
            // Bilder im IO-Thread lesen
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
            if (bytes != null) {
                // The extension is the MIME subtype, so "image/png" gives ".png"; with no known
                // type it falls back to ".jpg".
                val ext = context.contentResolver.getType(uri)?.substringAfterLast('/')?.let { ".$it" } ?: ".jpg"
                // Zero-padding keeps the names in order when sorted, so index 7 gives "img_007";
                // from index 1000 on the width simply grows.
                val order = index.toString().padStart(3, '0')
                val filename = "img_$order$ext"

                val reqBody = bytes.toRequestBody((context.contentResolver.getType(uri) ?: "image/jpeg").toMediaTypeOrNull())
                imageParts.add(MultipartBody.Part.createFormData("files", filename, reqBody))

                // Progress Updates
                val p = (index + 1).toFloat() / uris.size * 0.7f + 0.1f
                // Image i of n maps into 0.1..0.8; the 2nd of 4 gives 2/4*0.7+0.1 = 0.45. Skipped
                // images report nothing.
                onProgress(p)
            }
        }

        onProgress(0.85f)

        var audioPart: MultipartBody.Part? = null
        if (audioUri != null) {
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(audioUri)?.use { it.readBytes() }
            }
            if (bytes != null) {
                val mime = context.contentResolver.getType(audioUri) ?: "audio/mpeg"
                // A missing MIME type is treated as "audio/mpeg". The subtype picks the extension,
                // so "audio/x-m4a" gives ".m4a", and anything unlisted gives ".mp3".
                val ext = when (mime.substringAfterLast('/').lowercase()) {
                    "mpeg", "mp3" -> ".mp3"; "mp4", "m4a", "x-m4a" -> ".m4a"; "aac", "x-aac" -> ".aac"
                    "ogg", "vorbis", "x-ogg" -> ".ogg"; "wav", "x-wav" -> ".wav"; "flac", "x-flac" -> ".flac"
                    else -> ".mp3"
                }
                val reqBody = bytes.toRequestBody(mime.toMediaTypeOrNull())
                audioPart = MultipartBody.Part.createFormData("audio_file", "audio$ext", reqBody)
            }
        }

        // Upload im IO-Thread
        val response = withContext(Dispatchers.IO) {
            apiService.uploadSpark(
                imageParts,
                toTextBody(title),
                toTextBody(description),
                toTextBody(category),
                toTextBody(musicTitle),
                toTextBody(musicArtist),
                toTextBody(musicCoverUrl),
                toTextBody(soundOriginSparkId),
                toTextBody(musicId),
                audioPart
            )
        }

        onProgress(1f)

        if (response.isSuccessful) {
            val content = response.body()
            if (content != null) {
                // Optimistisches UI-Update (direktes Einfügen in den Feed)
                val updatedFeed = _vipFeed.value
                // The id check keeps the feed from holding the same item twice if it already
                // arrived through another load.
                if (updatedFeed.none { it.id == content.id }) {
                    _vipFeed.value = listOf(content) + _vipFeed.value
                }
            }
            // Zurück in den Main-Thread für UI-Callbacks
            withContext(Dispatchers.Main) {
                onResult(content, null)
            }
        } else {
            withContext(Dispatchers.Main) {
                // A non-success response reports only its status code, for example "HTTP 413".
                onResult(null, "HTTP ${response.code()}")
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // An exception from reading, building or sending lands here. e.message can be null, so
            // onResult may receive null for both arguments.
            onResult(null, e.message)
        }
    }
}

/**
 * Null in gives null out; any string becomes a text/plain body.
 */
internal fun toTextBody(value: String?): RequestBody? = value?.toRequestBody("text/plain".toMediaTypeOrNull())
