package com.pellavio.app.data.local

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Crop
import androidx.media3.effect.Presentation
import androidx.media3.effect.RgbMatrix
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import com.pellavio.app.media.FfmpegProvider
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Renders the spark editor's result into one MP4 (H.264/AAC, 1080 on the short side): the video
 * trimmed and cropped, or the image shown for its display time, with the chosen colour filter,
 * the original sound at its volume or muted, and the music track laid under it from its offset.
 * Everything runs on media3's Transformer; the FFmpeg seam is not needed for these steps.
 */
object SparkProcessingTask {
    private const val SHORT_SIDE = 1080

    sealed class ProcessResult {
        class Success(val outputUri: Uri) : ProcessResult()
        class Error(val message: String) : ProcessResult()
    }

    /**
     * [inputPath] and [musicSourceUrl] are file paths or URIs (the music may be a stream URL).
     * [actualDuration] is the source length in ms (for an image its display time);
     * [trimStartMs]/[trimEndMs] cut the video, 0 leaving that side open. [musicOffsetSec] is where
     * the music starts in its file; it is cut to the length of the result.
     * [cropFractions] is the visible window as left, top, width and height, each a fraction of the
     * source picture measured from its top-left corner; null keeps the whole picture.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun process(
        context: Context,
        ffmpegProvider: FfmpegProvider,
        inputPath: String,
        musicSourceUrl: String?,
        isOriginalMuted: Boolean,
        selectedFilter: SparkFilterId,
        musicVolume: Float,
        originalVolume: Float,
        actualDuration: Long,
        isImage: Boolean,
        imageDurationSec: Int,
        trimStartMs: Long,
        trimEndMs: Long,
        musicOffsetSec: Float,
        cropFractions: FloatArray?,
        onProgress: (Float) -> Unit,
    ): ProcessResult {
        val inputUri = toUri(inputPath)
        if (inputUri.scheme == null || inputUri.scheme == "file") {
            if (!File(inputUri.path.orEmpty()).canRead()) return ProcessResult.Error("Mediendatei konnte nicht gelesen werden.")
        }
        val output = File(context.cacheDir, "spark_edit_${System.currentTimeMillis()}.mp4")
        val durationMs = if (isImage) imageDurationSec * 1000L else outputDurationMs(actualDuration, trimStartMs, trimEndMs)
        if (isImage && durationMs <= 0L) return ProcessResult.Error("Ungültige Anzeigedauer.")

        val videoEffects = buildList<Effect> {
            selectedFilter.rgbMatrix?.let { m -> add(RgbMatrix { _, _ -> m }) }
            if (!isImage) cropFractions?.let { cropNdc(it) }?.let { add(Crop(it[0], it[1], it[2], it[3])) }
            add(Presentation.createForShortSide(SHORT_SIDE))
        }
        val mainItem = if (isImage) {
            VideoTranscoder.buildImageEditedItem(context, inputUri, durationMs, videoEffects)
        } else {
            val clipping = MediaItem.ClippingConfiguration.Builder().apply {
                if (trimStartMs > 0) setStartPositionMs(trimStartMs)
                if (trimEndMs > 0) setEndPositionMs(trimEndMs)
            }.build()
            val volume = if (!isOriginalMuted && originalVolume < 0.999f) listOf(VideoTranscoder.createVolumeProcessor(originalVolume)) else emptyList()
            EditedMediaItem.Builder(MediaItem.Builder().setUri(inputUri).setClippingConfiguration(clipping).build())
                .setEffects(Effects(volume, videoEffects))
                .setRemoveAudio(isOriginalMuted)
                .build()
        }
        val sequences = mutableListOf(EditedMediaItemSequence.Builder(mainItem).build())
        if (musicSourceUrl != null) {
            val offsetMs = (musicOffsetSec * 1000).toLong().coerceAtLeast(0L)
            val clipping = MediaItem.ClippingConfiguration.Builder().apply {
                if (offsetMs > 0) setStartPositionMs(offsetMs)
                // Unknown length (0): the music plays to its end.
                if (durationMs > 0) setEndPositionMs(offsetMs + durationMs)
            }.build()
            val music = EditedMediaItem.Builder(MediaItem.Builder().setUri(toUri(musicSourceUrl)).setClippingConfiguration(clipping).build())
                .setRemoveVideo(true)
                .apply { if (musicVolume < 0.999f) setEffects(Effects(listOf(VideoTranscoder.createVolumeProcessor(musicVolume)), emptyList())) }
                .build()
            sequences += EditedMediaItemSequence.Builder(music).build()
        }
        val composition = Composition.Builder(sequences)
            .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
            .build()

        return try {
            val ok = withContext(Dispatchers.Main) { export(context, composition, output, onProgress) }
            if (ok && output.length() > 0) {
                ProcessResult.Success(Uri.fromFile(output))
            } else {
                output.delete()
                ProcessResult.Error("Verarbeitung fehlgeschlagen.")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("SparkProcessing").e(e, "Export fehlgeschlagen")
            output.delete()
            ProcessResult.Error("Verarbeitung fehlgeschlagen: ${e.message}")
        }
    }

    /** Length of the trimmed video in ms; 0 when the source length is unknown and no end is set. */
    internal fun outputDurationMs(actualDuration: Long, trimStartMs: Long, trimEndMs: Long): Long {
        val end = if (trimEndMs > 0) trimEndMs else actualDuration
        return (end - trimStartMs.coerceAtLeast(0)).coerceAtLeast(0L)
    }

    /**
     * Crop window (left, top, width, height as fractions, origin top-left) → media3 [Crop]
     * arguments (left, right, bottom, top in normalised device coordinates, y up); null for a
     * malformed or empty window.
     */
    internal fun cropNdc(f: FloatArray): FloatArray? {
        if (f.size != 4) return null
        val left = f[0].coerceIn(0f, 1f)
        val top = f[1].coerceIn(0f, 1f)
        val right = (f[0] + f[2]).coerceIn(0f, 1f)
        val bottom = (f[1] + f[3]).coerceIn(0f, 1f)
        if (right <= left || bottom <= top) return null
        return floatArrayOf(left * 2 - 1, right * 2 - 1, 1 - bottom * 2, 1 - top * 2)
    }

    private fun toUri(pathOrUri: String): Uri =
        if (pathOrUri.contains("://")) Uri.parse(pathOrUri) else Uri.fromFile(File(pathOrUri))

    private suspend fun export(context: Context, composition: Composition, output: File, onProgress: (Float) -> Unit): Boolean =
        suspendCancellableCoroutine { cont ->
            val handler = Handler(Looper.getMainLooper())
            val transformer = Transformer.Builder(context)
                .addListener(TranscodeListener(handler, onProgress, cont))
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(VideoTranscoder.encoderFactory(context, SHORT_SIDE))
                .build()
            transformer.start(composition, output.absolutePath)
            handler.postDelayed(TranscodePollRunnable(cont, transformer, handler, ProgressHolder(), onProgress), 300)
            cont.invokeOnCancellation(TranscodeCancelHandler(handler, transformer, output))
        }
}
