/*
 * Uploads a chosen video as a Spark in stages. It checks the file size, transcodes the video into
 * a local HLS output directory, and packs each recognised file there as a multipart part named
 * "files". It then posts those parts with text fields through uploadSparkHlsResponse. Along the
 * way it writes staged values into _sparkUploadProgress (up to 0.6, then 0.62–0.92, 0.93 and 1.0)
 * and shows the transcode thumbnail. Every outcome ends in a report call given onResult on the
 * main dispatcher, and once transcoding has succeeded each path deletes the local output.
 */
package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.data.local.SparkTranscoder
import com.pellavio.app.data.network.CreatorContentResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Holds the inputs of one upload. Title, category and description become text/plain bodies, while
 * the music fields, soundOriginSparkId and musicId go to uploadSparkHlsResponse unchanged, nulls
 * included.
 */
internal class UploadSparkHlsCoroutine(
    private val viewModel: MainViewModel,
    private val uri: Uri,
    private val title: String,
    private val category: String?,
    private val description: String?,
    private val onResult: (spark: CreatorContentResponse?, message: String?) -> Unit,
    private val musicTitle: String?,
    private val musicArtist: String?,
    private val musicCoverUrl: String?,
    private val soundOriginSparkId: String?,
    private val musicId: String?,
) {
    suspend fun run() {
        viewModel._sparkUploadProgress.value = 0f
        viewModel._sparkThumbnailUri.value = null
        // This stays null until transcoding succeeds, so a failure before that point has no output
        // to delete. After that, the catch block calls it to remove the HLS output.
        var cleanupOutput: (suspend () -> Unit)? = null
        try {
            // 0. Größe prüfen; MAX_UPLOAD_BYTES ist das harte Limit.
            val inputSize =
                withContext(Dispatchers.IO) {
                    assetLength(viewModel, uri)
                }

            // A file of exactly MAX_UPLOAD_BYTES still passes, since only a strictly larger size
            // is rejected. This early return leaves progress at the 0 written above.
            if (inputSize > viewModel.MAX_UPLOAD_BYTES) {
                withContext(Dispatchers.Main) {
                    viewModel.reportTooLarge(onResult)
                }
                return
            }

            // 1. Lokal transkodieren — 0 % → 60 %
            val transcodeResult =
                SparkTranscoder.transcode(viewModel.context, uri) { p ->
                    viewModel._sparkUploadProgress.value = p * 0.6f
                }

            // On an Error result, the code logs it, sets progress to -1 and clears the thumbnail
            // before reporting. The return inside the try skips cleanup, and cleanupOutput is
            // still null at this point anyway.
            val output =
                when (transcodeResult) {
                    is SparkTranscoder.TranscodeResult.Error -> {
                        Timber.tag("LETHE_SPARK").e("Transcode Fehler: ${transcodeResult.message}")
                        viewModel._sparkUploadProgress.value = -1f
                        viewModel._sparkThumbnailUri.value = null
                        withContext(Dispatchers.Main) {
                            reportTranscodeError(onResult, transcodeResult)
                        }
                        return
                    }
                    is SparkTranscoder.TranscodeResult.Success -> {
                        transcodeResult.output
                    }
                }

            cleanupOutput = { viewModel.deleteHlsOutputAfterError(output) }

            // Thumbnail anzeigen
            viewModel._sparkThumbnailUri.value = Uri.fromFile(output.thumbnailFile)

            // 2. Verzeichnis durchsuchen — ab 62 %, dann bis zu +30 % (höchstens 92 %)
            viewModel._sparkUploadProgress.value = 0.62f

            // Sorting by name fixes the order of the parts. If listFiles returns null, the list is
            // empty, no parts are added, and the upload still runs with only the text fields.
            val filesToUpload =
                output.outputDir.listFiles()
                    ?.sortedBy { it.name }
                    ?: emptyList()

            val parts = mutableListOf<MultipartBody.Part>()

            for ((idx, file) in filesToUpload.withIndex()) {
                // Files with any other extension are logged and skipped. They still count in
                // filesToUpload.size, but progress is not advanced for them.
                val mimeType = when (file.extension.lowercase()) {
                    "m3u8" -> "application/x-mpegURL"
                    "ts" -> "video/mp2t"
                    "mp4" -> "video/mp4"
                    "jpg", "jpeg" -> "image/jpeg"
                    "png" -> "image/png"
                    else -> {
                        Timber.tag("LETHE_SPARK").w("Unbekannte Dateiendung übersprungen: ${file.name}")
                        continue
                    }
                }

                val body = file.asRequestBody(mimeType.toMediaTypeOrNull())
                parts.add(MultipartBody.Part.createFormData("files", file.name, body))

                // For example, with 4 files, after the second file (1+1)/4 = 0.5 gives 0.5·0.3 +
                // 0.62 = 0.77. After the last file, 1.0·0.3 + 0.62 = 0.92.
                val scanProgress = (idx + 1).toFloat() / filesToUpload.size.coerceAtLeast(1)
                viewModel._sparkUploadProgress.value = (scanProgress * 0.3f + 0.62f).coerceAtMost(0.92f)
            }

            // 3. Hochladen — fest 93 %
            val displayTitle = if (title.isNotBlank()) title else "Spark"

            viewModel._sparkUploadProgress.value = 0.93f

            // A null string yields a null body rather than an empty one, so a missing category or
            // description is passed on as null.
            fun String?.textBody(): RequestBody? = this?.toRequestBody("text/plain".toMediaTypeOrNull())

            val titleBody = displayTitle.toRequestBody("text/plain".toMediaTypeOrNull())
            val categoryBody = category.textBody()
            val descriptionBody = description.textBody()

            // Der Netzwerkaufruf läuft auf dem IO-Dispatcher.
            val response =
                withContext(Dispatchers.IO) {
                    uploadSparkHlsResponse(
                        viewModel,
                        parts,
                        titleBody,
                        categoryBody,
                        descriptionBody,
                        musicTitle,
                        musicArtist,
                        musicCoverUrl,
                        soundOriginSparkId,
                        musicId,
                    )
                }

            if (response.isSuccessful) {
                val newSpark = response.body()
                viewModel._sparkUploadProgress.value = 1.0f

                // Mit absoluten URLs vorne in den Feed einfügen, falls noch nicht vorhanden.
                if (newSpark != null) {
                    // Each of the three URL fields is rewritten through toAbsoluteUrl only when it
                    // is non-null. The id check keeps the feed from holding the same Spark twice.
                    val sparkWithFullUrl = newSpark.copy(
                        mediaUrl = newSpark.mediaUrl?.let { viewModel.toAbsoluteUrl(it) },
                        previewImageUrl = newSpark.previewImageUrl?.let { viewModel.toAbsoluteUrl(it) },
                        creatorProfileImageUrl = newSpark.creatorProfileImageUrl?.let { viewModel.toAbsoluteUrl(it) },
                    )
                    if (viewModel._vipFeed.value.none { it.id == sparkWithFullUrl.id }) {
                        viewModel._vipFeed.value = listOf(sparkWithFullUrl) + viewModel._vipFeed.value
                    }
                }

                // Progress stays at 1.0 for 1.5 s before the output is deleted and progress is
                // reset to -1.
                delay(1500)

                // Lokale Transkodier-Dateien bereinigen (IO)
                withContext(Dispatchers.IO) {
                    viewModel.deleteHlsOutput(output)
                }

                viewModel._sparkUploadProgress.value = -1f
                viewModel._sparkThumbnailUri.value = null

                withContext(Dispatchers.Main) {
                    // A successful response with an empty body is still reported as success, with
                    // newSpark null and the feed left unchanged.
                    reportSuccess(onResult, newSpark)
                }
            } else {
                // Lokale Transkodier-Dateien bereinigen (IO)
                withContext(Dispatchers.IO) {
                    viewModel.deleteHlsOutputAfterError(output)
                }

                viewModel._sparkUploadProgress.value = -1f
                viewModel._sparkThumbnailUri.value = null
                withContext(Dispatchers.Main) {
                    reportHttpError(onResult, response)
                }
            }
        } catch (e: Exception) {
            // Any Exception thrown in the try ends up here, from the size check through to the
            // upload. The invoke call deletes output only if transcoding had already succeeded.
            Timber.tag("LETHE_SPARK").e("uploadSparkHls fehlgeschlagen: ${e.message}")
            withContext(Dispatchers.IO) {
                cleanupOutput?.invoke()
            }
            viewModel._sparkUploadProgress.value = -1f
            viewModel._sparkThumbnailUri.value = null
            withContext(Dispatchers.Main) {
                reportSparkHlsException(onResult, e)
            }
        }
    }
}
