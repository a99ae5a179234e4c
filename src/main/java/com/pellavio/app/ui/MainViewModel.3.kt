package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.data.local.MusicMetadataEntity
import com.pellavio.app.data.network.SparkCommentCreateRequest
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class MainViewModel {
    suspend fun postSparkComment(
        gifUrl: String?,
        imageUri: Uri?,
        sparkId: String,
        text: String,
        onResult: (Boolean) -> Unit
    ) {
        try {
            var finalImageUrl = gifUrl
            // A GIF URL takes precedence, so the picked image is uploaded only when no GIF is
            // given. If the upload fails, the comment is still posted with no image.
            if (imageUri != null && gifUrl == null) {
                val cacheFile = java.io.File(context.cacheDir, "comment_img_${System.currentTimeMillis()}.jpg")
                context.contentResolver.openInputStream(imageUri)?.use { i ->
                    java.io.FileOutputStream(cacheFile).use { o -> i.copyTo(o) }
                }
                val requestFile = cacheFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("file", cacheFile.name, requestFile)
                val typePart = "image".toRequestBody("text/plain".toMediaTypeOrNull())
                val up = apiService.uploadMedia(typePart, part)
                // The temp copy is only needed for the upload request, so it is removed once
                // uploadMedia returns, whatever the result.
                cacheFile.delete()
                if (up.isSuccessful) finalImageUrl = up.body()?.get("url")?.let { toAbsoluteUrl(it) }
            }
            val response = apiService.postSparkComment(sparkId, SparkCommentCreateRequest(text = text, imageUrl = finalImageUrl))
            if (response.isSuccessful) {
                response.body()?.let {
                    sparkCommentsLoadSeq++
                    _sparkComments.value = _sparkComments.value + it
                }
                // The caller is told of success before the reload, so it isn't held up by
                // loadSparkComments.
                withContext(Dispatchers.Main) { onResult(true) }
                loadSparkComments(sparkId)
            } else {
                withContext(Dispatchers.Main) { onResult(false) }
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_SPARK").e("postSparkComment: ${e.message}")
            withContext(Dispatchers.Main) { onResult(false) }
        }
    }

    suspend fun prefetchMusicMetadata(urls: List<String>) {
        val coverDir = java.io.File(context.cacheDir, "music_covers")
        coverDir.mkdirs()

        val toLoad = urls.filter { _musicCoverCache.get(it) == null }
        if (toLoad.isEmpty()) return

        val dbMap = musicMetadataDao.getByUrls(toLoad).associateBy { it.url }

        // Duplicate URLs are filtered once here, so an earlier iteration may already have cached
        // the cover.
        toLoad.forEach { url ->
            if (_musicCoverCache.get(url) != null) return@forEach

            val dbEntry = dbMap[url]
            // A stored row is used instead of reading the media again. Title and artist are
            // restored even when the cover file is missing or fails to decode.
            if (dbEntry != null) {
                // Восстанавливаем из БД
                dbEntry.coverPath?.let { path ->
                    val bitmap = decodeSampledBitmapFromFile(path)
                    if (bitmap != null) _musicCoverCache.put(url, bitmap)
                }
                _musicTitleArtistCache.put(url, Pair(dbEntry.title, dbEntry.artist))
                return@forEach
            }

            // Извлекаем из файла
            try {
                val mmr = android.media.MediaMetadataRetriever()
                // The shared cache is tried first, then the current chat's audio cache, and last
                // the remote URL, which is streamed with no extra headers.
                val localPath = mediaCache.getCachedPath(url, "misc").takeIf { it != null }
                    ?: if (_currentMusicChatId.isNotBlank()) mediaCache.getCachedPathForChat(url, _currentMusicChatId, "audio") else null

                val title: String?
                val artist: String?
                val durationStr: String?
                val art: ByteArray?
                try {
                    if (localPath != null) mmr.setDataSource(localPath)
                    else mmr.setDataSource(toAbsoluteUrl(url), HashMap<String, String>())

                    title = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE)
                    artist = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    durationStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                    art = mmr.embeddedPicture
                } finally {
                    // The retriever is released even when setDataSource or extraction throws.
                    mmr.release()
                }

                _musicTitleArtistCache.put(url, Pair(title, artist))

                // The path stays null when there is no art, it doesn't decode or the write fails.
                // The row is saved anyway, with duration 0 if it is missing or not numeric.
                var coverPath: String? = null
                if (art != null) {
                    val bitmap = decodeSampledBitmap(art)
                    if (bitmap != null) {
                        _musicCoverCache.put(url, bitmap)
                        // Сохраняем обложку на диск
                        val coverFile = java.io.File(coverDir, "${url.hashCode()}.jpg")
                        try { coverFile.outputStream().use { it.write(art) }; coverPath = coverFile.absolutePath } catch (e: Exception) {}
                    }
                }

                // Сохраняем в БД
                musicMetadataDao.upsert(MusicMetadataEntity(url, title, artist, coverPath, durationStr?.toLongOrNull() ?: 0L, System.currentTimeMillis()))
            } catch (e: Exception) {
            }
        }
    }
}
