package com.pellavio.app.data.local

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.effect.Crop
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Transcode-based edit export: concatenates the primary clip and the extra
 * clips into one [Composition] and writes it to [outputFile].
 *
 * Every EditedMediaItem carries a [Presentation] effect pinned to the
 * target height. The optional [Crop] applies to the primary clip only.
 *
 * Also threads through a colour-adjust effect when supplied, applying
 * the same ColorAdjust matrix to the primary AND every extra clip.
 *
 * Returns true when the export completes, false when it fails.
 */
suspend fun transcodeConcat(
    context: Context,
    targetHeight: Int,
    primaryUri: Uri,
    // Whether the primary clip is a still image rather than a video.
    primaryIsImage: Boolean,
    extraClipUris: List<Uri>,
    extraClipIsImage: List<Boolean>,
    muteAudio: Boolean,
    clipDurationsMs: List<Long>,
    // Timeline trim for the primary clip (0 = no trim on that side).
    primaryTrimStartMs: Long,
    primaryTrimEndMs: Long,
    outputFile: File,
    onProgress: (Float) -> Unit,
    colorAdjustments: ColorAdjustments?,
    // Crop (left, right, bottom, top) applied to the primary clip only.
    // Null = no crop.
    cropRect: FloatArray?,
    // Invisible audio overlays (music) — see AudioOverlay.
    audioOverlayUrls: List<AudioOverlay>,
    // Per-segment volume 0-1 for the sound they contribute.
    videoAudioVolume: Float,
    musicVolume: Float,
    // Transition fade length in milliseconds after each clip.
    // 0 = no fade.
    transitionFadeMs: List<Long>
): Boolean = suspendCancellableCoroutine { cont ->
    val handler = Handler(Looper.getMainLooper())
    // One holder is reused by every poll, so each read overwrites the previous percentage.
    val progressHolder = ProgressHolder()
    var transformer: Transformer? = null

    val listener = object : Transformer.Listener {
        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
            // Drop the pending progress poll first so no stale progress is reported after the
            // final 1f.
            handler.removeCallbacksAndMessages(null)
            onProgress(1f); cont.resume(true)
        }
        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
            // Stops the progress poll; a failed export resumes with false instead of throwing.
            handler.removeCallbacksAndMessages(null)
            cont.resume(false)
        }
    }

    // The encoder factory is given the target height so output encoding matches the Presentation
    // height set on every clip.
    transformer = Transformer.Builder(context)
        .addListener(listener)
        .setEncoderFactory(VideoTranscoder.encoderFactory(context, targetHeight))
        .build()

    // Shared black bitmap for all fade-in/out overlays across every clip
    // — created once and reused by each clip.
    val fadeBitmap = if (transitionFadeMs.any { it > 0L }) {
        // The bitmap is only allocated when at least one transition has a positive fade length.
        VideoTranscoder.createBlackBitmap(targetHeight)
    } else null

    // Counts the primary plus every extra, so the last valid index is totalClips - 1.
    val totalClips = 1 + extraClipUris.size

    // Shared colour-adjust effect instance (same brightness / contrast /
    // saturation applied to every clip).
    val colorAdjust = colorAdjustments?.let { VideoTranscoder.colorAdjustEffect(it) }

    // Build the primary EditedMediaItem.
    val primaryEffects = mutableListOf<androidx.media3.common.Effect>()
    // Effects run in list order: colour adjust, then crop, then scaling to the target height, then
    // the fade overlay at output size.
    colorAdjust?.let { primaryEffects.add(it) }
    // A crop array of any length other than 4 is ignored and the clip is left uncropped.
    if (cropRect != null && cropRect.size == 4) {
        primaryEffects.add(
            Crop(cropRect[0], cropRect[1], cropRect[2], cropRect[3])
        )
    }
    primaryEffects.add(Presentation.createForHeight(targetHeight))
    fadeBitmap?.let { bmp ->
        VideoTranscoder.appendFadeOverlay(
            effects = primaryEffects,
            bitmap = bmp,
            durationMs = clipDurationsMs.getOrNull(0) ?: 0L,
            fadeInMs = fadeInWindowFor(transitionFadeMs, 0),
            fadeOutMs = fadeOutWindowFor(totalClips, transitionFadeMs, 0)
        )
    }
    // User trim (media3 clipping); only used when the primary is a video.
    val clipping = if (primaryTrimStartMs > 0L || primaryTrimEndMs > 0L) {
        // Each side is set only when positive, so 0 leaves that side open. For example, start 1500
        // and end 0 plays from 1.5 s to the end of the source.
        MediaItem.ClippingConfiguration.Builder().apply {
            if (primaryTrimStartMs > 0L) setStartPositionMs(primaryTrimStartMs)
            if (primaryTrimEndMs > 0L) setEndPositionMs(primaryTrimEndMs)
        }.build()
    } else {
        // No trim on either side, so the whole source is used.
        MediaItem.ClippingConfiguration.UNSET
    }
    // videoAudioVolume scales the clip's AUDIO for real (Media3 audio
    // processor); none when muted or at full volume.
    val audioProcessors = if (muteAudio || videoAudioVolume >= 0.999f) {
        emptyList()
    } else {
        listOf(VideoTranscoder.createVolumeProcessor(videoAudioVolume))
    }
    // An image primary gets neither the trim nor the volume processor. It lasts 4000 ms when no
    // duration is given.
    val primaryItem = if (primaryIsImage) {
        // Still primary — built by the shared image builder.
        VideoTranscoder.buildImageEditedItem(
            context,
            primaryUri,
            durationMs = clipDurationsMs.getOrNull(0) ?: 4_000L,
            effects = primaryEffects
        )
    } else {
        EditedMediaItem.Builder(
            MediaItem.Builder()
                .setUri(primaryUri)
                .setClippingConfiguration(clipping)
                .build()
        )
            .setEffects(Effects(audioProcessors, primaryEffects))
            .apply { if (muteAudio) setRemoveAudio(true) }
            .build()
    }

    // The primary is always first in the video sequence, so list index 0 means the primary in
    // clipDurationsMs and transitionFadeMs.
    val items = mutableListOf(primaryItem)
    // Extras get the shared colour-adjust effect and the Presentation
    // pin, but no Crop.
    extraClipUris.forEachIndexed { i, uri ->
        val isImg = extraClipIsImage.getOrNull(i) ?: false
        val effects = mutableListOf<androidx.media3.common.Effect>()
        colorAdjust?.let { effects.add(it) }
        effects.add(Presentation.createForHeight(targetHeight))
        // Extras are offset by one because index 0 of the per-clip lists belongs to the primary.
        val clipIdx = i + 1
        fadeBitmap?.let { bmp ->
            VideoTranscoder.appendFadeOverlay(
                effects = effects,
                bitmap = bmp,
                durationMs = clipDurationsMs.getOrNull(clipIdx) ?: 0L,
                fadeInMs = fadeInWindowFor(transitionFadeMs, clipIdx),
                fadeOutMs = fadeOutWindowFor(totalClips, transitionFadeMs, clipIdx)
            )
        }
        items.add(
            if (isImg) {
                // Still extra clip — built by the shared image builder too.
                VideoTranscoder.buildImageEditedItem(
                    context,
                    uri,
                    durationMs = clipDurationsMs.getOrNull(clipIdx) ?: 4_000L,
                    effects = effects
                )
            } else {
                // Extra videos are never trimmed; they play their full source length.
                EditedMediaItem.Builder(MediaItem.fromUri(uri))
                    .setEffects(Effects(audioProcessors, effects))
                    .apply { if (muteAudio) setRemoveAudio(true) }
                    .build()
            }
        )
    }

    // The video sequence goes first; each audio overlay is added after it as its own sequence.
    val sequences = mutableListOf(EditedMediaItemSequence.Builder(items).build())

    // Audio overlays (music): each one becomes its own audio-only
    // sequence, preceded by a silent WAV preroll of `timelineStartMs`
    // so it starts at its timeline position. Audio-only
    // EditedMediaItems get video removed but audio retained. Audio
    // sequences are mixed with the video sequence by Composition.
    val audioProcessorsForOverlay = if (musicVolume >= 0.999f) {
        emptyList()
    } else {
        listOf(VideoTranscoder.createVolumeProcessor(musicVolume))
    }
    audioOverlayUrls.forEach { overlay ->
        val clipping = MediaItem.ClippingConfiguration.Builder().apply {
            // The start position is an offset into the music file, not into the timeline.
            if (overlay.startOffsetMs > 0L) setStartPositionMs(overlay.startOffsetMs)
            if (overlay.clipDurationMs > 0L) {
                // The end position is absolute within the source. For example, offset 2000 with
                // duration 5000 plays the file from 2000 to 7000 ms.
                setEndPositionMs(overlay.startOffsetMs + overlay.clipDurationMs)
            }
        }.build()
        val audioItem = EditedMediaItem.Builder(
            MediaItem.Builder()
                .setUri(overlay.url)
                .setClippingConfiguration(clipping)
                .build()
        )
            .setRemoveVideo(true)
            .apply {
                // At full volume no effects are set, and the item keeps its defaults.
                if (audioProcessorsForOverlay.isNotEmpty()) {
                    setEffects(Effects(audioProcessorsForOverlay, emptyList()))
                }
            }
            .build()
        // The silence lasts timelineStartMs, which delays the music until that point on the
        // timeline.
        val silentWav = VideoTranscoder.createSilentWavFile(context, overlay.timelineStartMs)
        if (silentWav != null) {
            val prerollItem = EditedMediaItem.Builder(
                MediaItem.fromUri(Uri.fromFile(silentWav))
            ).setRemoveVideo(true).build()
            sequences.add(
                EditedMediaItemSequence.Builder(listOf(prerollItem, audioItem)).build()
            )
        } else {
            // No preroll — overlay plays from the start of the audio
            // track.
            sequences.add(EditedMediaItemSequence.Builder(audioItem).build())
        }
    }

    // HDR sources are tone-mapped to SDR so mixed clips share one output colour range.
    val composition = Composition.Builder(sequences)
        .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
        .build()

    // The export starts before the first poll is scheduled.
    transformer.start(composition, outputFile.absolutePath)

    handler.postDelayed(ConcatPollRunnable(cont, transformer, handler, progressHolder, onProgress), 300)
    // On cancellation, stop the polls, abort the export and delete the partial output file.
    cont.invokeOnCancellation(ConcatCancelHandler(handler, transformer, outputFile))
}

/**
 * Fade-in window for a clip at [index] in a concat list. The first clip
 * (index 0) only gets a fade-OUT (into its outgoing transition); every
 * subsequent clip gets a fade-IN equal to half the previous clip's
 * fade duration (one half fade-out, one half fade-in, summing to the
 * full crossfade window). Unmatched indices return 0 (no fade).
 */
private fun fadeInWindowFor(transitionFadeMs: List<Long>, index: Int): Long {
    // The first clip has no incoming transition.
    if (index < 1) return 0L
    val prevFade = transitionFadeMs.getOrNull(index - 1) ?: 0L
    // Each transition is split in half across the two clips it joins. A 1000 ms transition gives
    // 500 ms of fade-out and 500 ms of fade-in.
    return prevFade / 2L
}

/**
 * Fade-out window for a clip at [index] in a concat list. Symmetric
 * partner to [fadeInWindowFor] — the last clip only fades in; every
 * other clip fades out by half its own outgoing transition duration.
 */
private fun fadeOutWindowFor(
    totalClips: Int,
    transitionFadeMs: List<Long>,
    index: Int
): Long {
    // The last clip has no outgoing transition.
    if (index >= totalClips - 1) return 0L
    val ownFade = transitionFadeMs.getOrNull(index) ?: 0L
    return ownFade / 2L
}
