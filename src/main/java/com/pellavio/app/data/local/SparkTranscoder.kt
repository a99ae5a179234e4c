package com.pellavio.app.data.local

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.InAppFragmentedMp4Muxer
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Prepares a spark for upload: transcodes the video to H.264/AAC at 720p (short side) and packs
 * it as HLS with fMP4 segments ([HlsPackager]) in a fresh folder under the cache, together with
 * a JPEG of the first frame. The caller uploads the folder and deletes it afterwards.
 */
object SparkTranscoder {
    private const val SHORT_SIDE = 720
    private const val SEGMENT_MS = 2_000L
    const val THUMBNAIL_NAME = "thumbnail.jpg"

    sealed class TranscodeResult {
        class Error(val message: String) : TranscodeResult()
        class Success(val output: HlsOutput) : TranscodeResult()
    }

    /** [outputDir] holds the playlist, its segments and [thumbnailFile]. */
    class HlsOutput(val outputDir: File, val thumbnailFile: File)

    /** [onProgress] gets 0..1 while the video is transcoded. Failures come back as [TranscodeResult.Error]. */
    suspend fun transcode(context: Context, uri: Uri, onProgress: (Float) -> Unit): TranscodeResult {
        val stamp = System.currentTimeMillis()
        val outputDir = File(context.cacheDir, "spark_hls_$stamp")
        // The intermediate file lies outside outputDir, so it is never uploaded.
        val fragmented = File(context.cacheDir, "spark_hls_$stamp.fmp4")
        try {
            val readable = withContext(Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri)?.use { true } ?: false }.getOrDefault(false)
            }
            if (!readable) return TranscodeResult.Error("Video konnte nicht gelesen werden.")
            val ok = withContext(Dispatchers.Main) { export(context, uri, fragmented, onProgress) }
            if (!ok) return fail(outputDir, "Video konnte nicht umgewandelt werden.")
            return withContext(Dispatchers.IO) {
                if (!outputDir.mkdirs()) return@withContext fail(outputDir, "Ausgabeordner konnte nicht angelegt werden.")
                val segments = HlsPackager.pack(fragmented, outputDir)
                Timber.tag("LETHE_SPARK").d("HLS: ${segments.size} Segmente, %.1f s", segments.sum())
                val thumbnail = File(outputDir, THUMBNAIL_NAME)
                if (!writeThumbnail(context, uri, thumbnail)) {
                    fail(outputDir, "Vorschaubild konnte nicht erstellt werden.")
                } else {
                    TranscodeResult.Success(HlsOutput(outputDir, thumbnail))
                }
            }
        } catch (e: CancellationException) {
            outputDir.deleteRecursively()
            throw e
        } catch (e: Exception) {
            return fail(outputDir, "Umwandlung fehlgeschlagen: ${e.message}")
        } finally {
            fragmented.delete()
        }
    }

    private fun fail(outputDir: File, message: String): TranscodeResult {
        outputDir.deleteRecursively()
        return TranscodeResult.Error(message)
    }

    /** Runs the export on the calling looper; true once the fragmented MP4 is complete. */
    private suspend fun export(context: Context, uri: Uri, output: File, onProgress: (Float) -> Unit): Boolean =
        suspendCancellableCoroutine { cont ->
            val handler = Handler(Looper.getMainLooper())
            val transformer = Transformer.Builder(context)
                .addListener(TranscodeListener(handler, onProgress, cont))
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(VideoTranscoder.encoderFactory(context, SHORT_SIDE))
                // One fragment per segment; fragments start at key frames.
                .setMuxerFactory(InAppFragmentedMp4Muxer.Factory(SEGMENT_MS))
                .build()
            val item = EditedMediaItem.Builder(MediaItem.fromUri(uri))
                .setEffects(Effects(emptyList(), listOf(Presentation.createForShortSide(SHORT_SIDE))))
                .build()
            val composition = Composition.Builder(EditedMediaItemSequence.Builder(item).build())
                .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                .build()
            transformer.start(composition, output.absolutePath)
            handler.postDelayed(TranscodePollRunnable(cont, transformer, handler, ProgressHolder(), onProgress), 300)
            cont.invokeOnCancellation(TranscodeCancelHandler(handler, transformer, output))
        }

    /** First frame of [uri] as JPEG; false when no frame can be decoded. */
    private fun writeThumbnail(context: Context, uri: Uri, target: File): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return false
            target.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        } catch (e: Exception) {
            Timber.tag("LETHE_SPARK").w("Vorschaubild fehlgeschlagen: ${e.message}")
            false
        } finally {
            retriever.release()
        }
    }
}
