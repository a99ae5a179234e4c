/*
 * Turns the editor's chosen media, trim, framing, filter and music settings into one processed
 * file through SparkProcessingTask.process. The media path is resolved first, then the duration,
 * music source, music offset and optional crop are worked out. The task runs with its progress
 * forwarded to onProgress. onProcessingDone is called before the success or error callback. The
 * preview player is resumed on failure paths only.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer
import com.pellavio.app.data.local.SparkFilterId
import com.pellavio.app.data.local.SparkProcessingTask
import com.pellavio.app.data.network.AudiusTrack
import com.pellavio.app.data.network.LetheMusicTrack
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.viewmodel.MusicSearchViewModel
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Produce mixed media file and hand it with its metadata to onRichMetadataReady on success
internal suspend fun processSparkMedia(
    mediaUri: Uri,
    videoPlayer: ExoPlayer?,
    videoDurationMs: Long,
    imageDurationSec: Int,
    trimStartMs: Long,
    trimEndMs: Long,
    frameAspect: Float,
    videoAspect: Float,
    frameWidthPx: Float,
    frameHeightPx: Float,
    vidOffset: Offset,
    vidScale: Float,
    mediaNativeW: Int,
    mediaNativeH: Int,
    selectedTrack: AudiusTrack?,
    selectedLetheTrack: LetheMusicTrack?,
    localMusicUri: String?,
    musicOffsetFraction: Float,
    isOriginalMuted: Boolean,
    selectedFilter: SparkFilterId,
    musicVolume: Float,
    originalVolume: Float,
    isImage: Boolean,
    context: Context,
    musicViewModel: MusicSearchViewModel,
    viewModel: MainViewModel,
    sparkTitle: String,
    sparkDescription: String,
    sparkCategory: String,
    onRichMetadataReady: (Uri, String, String, String?) -> Unit,
    onError: (String) -> Unit,
    onProgress: (Float) -> Unit,
    onProcessingDone: () -> Unit
) {
    // The media uri is turned into a path on the IO dispatcher, not on the caller's dispatcher.
    val inputPath = withContext(Dispatchers.IO) {
        resolveMediaPath(context, mediaUri, isImage)
    }
    // An unreadable input ends processing early: onProgress is never called, onProcessingDone
    // still fires and the paused preview resumes.
    if (inputPath == null) {
        onError("Mediendatei konnte nicht gelesen werden.")
        onProcessingDone()
        videoPlayer?.play()
        return
    }

    // Duration of the source media: image display time, else the player's known duration
    val actualDuration = if (isImage) {
        // For example, 5 seconds becomes 5000 ms.
        imageDurationSec * 1000L
    } else {
        // A player duration of zero or less counts as unknown and falls back to videoDurationMs.
        videoPlayer?.duration?.takeIf { it > 0 } ?: videoDurationMs
    }

    // Resolve music source: local DL uri first, then Audius track stream URL, then Lethe track URL
    val musicSourceUrl: String? = when {
        localMusicUri != null -> withContext(Dispatchers.IO) {
            resolveAudioPath(context, Uri.parse(localMusicUri))
        }
        selectedTrack != null -> musicViewModel.selectedTrackStreamUrl.value
        selectedLetheTrack != null -> selectedLetheTrack.audioUrl
        else -> null
    }

    // The offset in seconds is the fraction times the selected track's length, for example 0.25 ×
    // 200 s = 50 s. It follows the track even when local music was chosen above, and it is 0
    // without a track of positive duration.
    val musicOffsetSec = when {
        selectedTrack != null && selectedTrack.duration > 0 -> musicOffsetFraction * selectedTrack.duration
        selectedLetheTrack != null && selectedLetheTrack.durationSeconds > 0 -> musicOffsetFraction * selectedLetheTrack.durationSeconds
        else -> 0f
    }

    // Crop only videos whose framing differs from the plain fitted preview
    val shouldActuallyCrop = !isImage && 
                             mediaNativeW > 0 && mediaNativeH > 0 &&
                             (abs(frameAspect - videoAspect) > 0.01f || vidScale != 1f || vidOffset != Offset.Zero)

    // Small aspect gaps stay under the 0.01 tolerance, for example 0.5625 against 0.56. With unit
    // scale and no offset such media stays uncropped, and null tells the task not to crop.
    val cropFractions: FloatArray? = if (shouldActuallyCrop) {
        computeCropFractions(
            frameWidthPx,
            frameHeightPx,
            mediaNativeW,
            mediaNativeH,
            vidScale,
            vidOffset.x,
            vidOffset.y
        )
    } else {
        null
    }

    val ffmpegProvider = viewModel.ffmpegProvider
    // Images always get zero trims. trimEndMs passes only when strictly between 0 and
    // videoDurationMs, for example 10000 of 10000 becomes 0.
    val result = SparkProcessingTask.process(
        context = context,
        ffmpegProvider = ffmpegProvider,
        inputPath = inputPath,
        musicSourceUrl = musicSourceUrl,
        isOriginalMuted = isOriginalMuted,
        selectedFilter = selectedFilter,
        musicVolume = musicVolume,
        originalVolume = originalVolume,
        actualDuration = actualDuration,
        isImage = isImage,
        imageDurationSec = imageDurationSec,
        trimStartMs = if (!isImage) trimStartMs else 0,
        trimEndMs = if (!isImage && trimEndMs > 0 && trimEndMs < videoDurationMs) trimEndMs else 0,
        musicOffsetSec = musicOffsetSec,
        cropFractions = cropFractions
    ) { p -> onProgress(p) }

    // This runs for both results, before their callbacks.
    onProcessingDone()

    when (result) {
        is SparkProcessingTask.ProcessResult.Success -> {
            // Title and description are trimmed and an empty category becomes null. The player is
            // not resumed here, unlike on error.
            onRichMetadataReady(result.outputUri, sparkTitle.trim(), sparkDescription.trim(), sparkCategory.ifEmpty { null })
        }
        is SparkProcessingTask.ProcessResult.Error -> {
            onError(result.message)
            videoPlayer?.play()
        }
    }
}
