package com.pellavio.app.data.local

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.Effect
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
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Transcode video với color adjustments, crop, trim, height, audio mute và multi-audio mix.
 *
 * Audio mixing: sử dụng Composition API của Media3.
 *
 * Strategy:
 * - Composition với N sequences:
 *   - Sequence 0 (luôn gắn với index của trục thời gian): video + âm thanh gốc (hoặc mute)
 *   - Sequences 1..N-1: music overlays, mỗi overlay là một sequence riêng biệt trên trục thời gian
 * - VOLUME processor cho a mix level (video audio, music)
 * - Video chỉ render từ sequence 0
 */
internal suspend fun runTranscodeWithEdit(
    context: Context,
    targetHeight: Int,
    colorAdjustments: ColorAdjustments?,
    cropRect: FloatArray?,
    cropAspect: Float?,
    videoWidthPx: Int,
    videoHeightPx: Int,
    trimStartMs: Long,
    trimEndMs: Long,
    inputUri: Uri,
    muteAudio: Boolean,
    videoAudioVolume: Float,
    musicVolume: Float,
    audioOverlayUrls: List<AudioOverlay>,
    outputFile: File,
    onProgress: ((Float) -> Unit)?
): Boolean = suspendCancellableCoroutine { continuation ->
    val mainHandler = Handler(Looper.getMainLooper())
    val progressHolder = ProgressHolder()

    val listener = object : Transformer.Listener {
        override fun onCompleted(composition: Composition, result: ExportResult) {
            // Polling may stop before it reports 100%, so completion always reports 1.0 here.
            onProgress?.invoke(1.0f)
            continuation.resume(true)
        }
        override fun onError(composition: Composition, result: ExportResult, err: ExportException) {
            continuation.resumeWithException(err)
        }
    }

    val transformer = Transformer.Builder(context)
        .addListener(listener)
        .setEncoderFactory(VideoTranscoder.encoderFactory(context, targetHeight))
        .build()

    // Video effects (color adjust, crop, presentation) — KHÔNG có LUT
    val videoEffects = mutableListOf<Effect>()
    if (colorAdjustments != null) {
        VideoTranscoder.colorAdjustEffect(colorAdjustments)?.let { videoEffects.add(it) }
    }
    if (cropRect != null && cropRect.size == 4) {
        videoEffects.add(Crop(cropRect[0], cropRect[1], cropRect[2], cropRect[3]))
    } else if (cropAspect != null && videoWidthPx > 0 && videoHeightPx > 0) {
        val inputAspect = videoWidthPx.toFloat() / videoHeightPx
        // Crop bounds are in normalized coordinates from -1 to 1, so the crop keeps the full
        // extent on one axis and shrinks the other. For example, 1920x1080 input (aspect 1.78) and
        // cropAspect 1.0 give norm 0.5625, which keeps x in -0.5625..0.5625 and the full height.
        val (left, right, bottom, top) =
            if (cropAspect < inputAspect) {
                val norm = cropAspect / inputAspect
                listOf(-norm, norm, -1f, 1f)
            } else {
                val norm = inputAspect / cropAspect
                listOf(-1f, 1f, -norm, norm)
            }
        videoEffects.add(Crop(left, right, bottom, top))
    }
    // This is added last, so scaling to targetHeight applies to the already cropped frame.
    videoEffects.add(Presentation.createForHeight(targetHeight))

    // Clipping (trim) cho video gốc
    val clipConfig = if (trimStartMs > 0 || trimEndMs > 0) {
        MediaItem.ClippingConfiguration.Builder().apply {
            if (trimStartMs > 0) setStartPositionMs(trimStartMs)
            if (trimEndMs > 0) setEndPositionMs(trimEndMs)
        }.build()
    } else {
        MediaItem.ClippingConfiguration.UNSET
    }

    // Build sequence 0: luôn là trục thời gian của video
    val baseMediaItem = MediaItem.Builder()
        .setUri(inputUri)
        .setClippingConfiguration(clipConfig)
        .build()

    // Có thể bỏ qua âm thanh nếu mute hoặc áp dụng âm lượng.
    val audioProcessors = if (!muteAudio && videoAudioVolume < 0.999f) {
        listOf(VideoTranscoder.createVolumeProcessor(videoAudioVolume))
    } else {
        emptyList()
    }
    val baseAudioBuilder = EditedMediaItem.Builder(baseMediaItem)
        .setEffects(Effects(audioProcessors, videoEffects))
    if (muteAudio) baseAudioBuilder.setRemoveAudio(true)
    val baseEdited = baseAudioBuilder.build()

    // Bắt đầu danh sách trục thời gian với sequence 0
    val sequences = mutableListOf(EditedMediaItemSequence.Builder(baseEdited).build())

    // A single processor list is built once and shared by every overlay.
    val musicAudioProcessors = if (musicVolume < 0.999f) {
        listOf(VideoTranscoder.createVolumeProcessor(musicVolume))
    } else emptyList()

    // Mỗi âm thanh bổ sung gốc trở thành một sequence trên trục thời gian theo timelineStartMs của nó.
    audioOverlayUrls.forEach { clip ->
        val musicClipConfig = MediaItem.ClippingConfiguration.Builder().apply {
            // The end position is absolute within the source file, so it is offset plus duration.
            // For example, offset 5000 and duration 10000 give an end of 15000.
            if (clip.startOffsetMs > 0) setStartPositionMs(clip.startOffsetMs)
            if (clip.clipDurationMs > 0) {
                setEndPositionMs(clip.startOffsetMs + clip.clipDurationMs)
            }
        }.build()
        val musicMediaItem = MediaItem.Builder()
            .setUri(clip.url)
            .setClippingConfiguration(musicClipConfig)
            .build()
        val musicBuilder = EditedMediaItem.Builder(musicMediaItem).setRemoveVideo(true)
        if (musicAudioProcessors.isNotEmpty()) {
            musicBuilder.setEffects(Effects(musicAudioProcessors, emptyList()))
        }
        val musicEdited = musicBuilder.build()

        // Sử dụng tệp silent WAV dài timelineStartMs để đẩy overlay tới đúng vị trí trên trục thời gian.
        val silentFile = VideoTranscoder.createSilentWavFile(context, clip.timelineStartMs)
        // The silence delays the music by timelineStartMs. If no silent file is produced, the
        // overlay starts at zero instead.
        if (silentFile != null) {
            // Bọc audio vào một audio-only EditedMediaItemSequence gồm đoạn silence
            // rồi tới nhạc bổ sung, nối tiếp nhau trên cùng sequence.
            val silentItem = EditedMediaItem.Builder(MediaItem.fromUri(android.net.Uri.fromFile(silentFile)))
                .setRemoveVideo(true)
                .build()
            sequences.add(EditedMediaItemSequence.Builder(listOf(silentItem, musicEdited)).build())
        } else {
            sequences.add(EditedMediaItemSequence.Builder(musicEdited).build())
        }
    }

    // HDR mode 2: tone-map HDR sang SDR bằng OpenGL
    val composition = Composition.Builder(sequences)
        .setHdrMode(2)
        .build()

    transformer.start(composition, outputFile.absolutePath)

    // Poll tiến độ mỗi 300ms trên main thread
    val pollRunnable = object : Runnable {
        override fun run() {
            // This stops the poll from rescheduling itself once the export has resumed the
            // coroutine.
            if (continuation.isCompleted) return
            val state = transformer.getProgress(progressHolder)
            // Polling continues only while the state is not started, waiting for availability or
            // available, and any other state ends the loop.
            if (state == Transformer.PROGRESS_STATE_NOT_STARTED ||
                state == Transformer.PROGRESS_STATE_WAITING_FOR_AVAILABILITY ||
                state == Transformer.PROGRESS_STATE_AVAILABLE) {
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    // ProgressHolder reports 0..100, while the callback expects 0..1.
                    onProgress?.invoke(progressHolder.progress / 100f)
                }
                mainHandler.postDelayed(this, 300)
            }
        }
    }
    mainHandler.postDelayed(pollRunnable, 300)

    continuation.invokeOnCancellation {
        // Passing null clears every pending poll on this handler.
        mainHandler.removeCallbacksAndMessages(null)
        // The cancellation handler may run on any thread, so cancel is posted to the main handler.
        // IllegalStateException is tolerated in case the transformer has already finished.
        mainHandler.post {
            try {
                transformer.cancel()
            } catch (e: IllegalStateException) {
                Log.w("VideoTranscoder", "Transformer already released on cancel", e)
            }
        }
        // A cancelled export can leave a partial file behind, so it is removed.
        if (outputFile.exists()) outputFile.delete()
    }
}
