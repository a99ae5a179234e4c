package com.pellavio.app.data.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.RgbMatrix
import androidx.media3.transformer.Codec
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Building blocks shared by the video exports (transcodeOnce, transcodeConcat,
 * runTranscodeWithEdit): encoder settings, colour and fade effects, still-image clips and the
 * audio helpers used to mix music under a video.
 */
@UnstableApi
object VideoTranscoder {
    private const val SILENCE_SAMPLE_RATE = 44_100

    /** Bits per pixel and frame at 30 fps; 720p gives about 2.5 Mbit/s. */
    private const val BITS_PER_PIXEL = 0.09

    /** Encoder factory whose video bitrate suits a 16:9 picture of [targetHeight] lines. */
    fun encoderFactory(context: Context, targetHeight: Int): Codec.EncoderFactory =
        DefaultEncoderFactory.Builder(context)
            .setRequestedVideoEncoderSettings(
                VideoEncoderSettings.Builder().setBitrate(bitrateFor(targetHeight)).build()
            )
            .setEnableFallback(true)
            .build()

    internal fun bitrateFor(targetHeight: Int): Int =
        (targetHeight * 16.0 / 9.0 * targetHeight * 30 * BITS_PER_PIXEL).toInt()

    /** One colour matrix for all three settings, or null when [adjustments] change nothing. */
    fun colorAdjustEffect(adjustments: ColorAdjustments): Effect? {
        if (adjustments.isNeutral) return null
        val matrix = colorMatrix(adjustments)
        return RgbMatrix { _, _ -> matrix }
    }

    /**
     * Column-major 4×4 matrix applied to (r, g, b, 1): saturation first (around the Rec. 709 luma),
     * then contrast around mid-grey, then brightness as an offset of up to ±0.5.
     */
    internal fun colorMatrix(a: ColorAdjustments): FloatArray {
        val s = 1f + a.saturation
        val c = 1f + a.contrast
        val lr = 0.2126f * (1 - s)
        val lg = 0.7152f * (1 - s)
        val lb = 0.0722f * (1 - s)
        // Rows of the 3×3 saturation matrix, scaled by the contrast factor
        val rows = arrayOf(
            floatArrayOf(lr + s, lg, lb),
            floatArrayOf(lr, lg + s, lb),
            floatArrayOf(lr, lg, lb + s),
        ).map { row -> row.map { it * c } }
        val offset = 0.5f * (1 - c) + 0.5f * a.brightness
        return floatArrayOf(
            rows[0][0], rows[1][0], rows[2][0], 0f,
            rows[0][1], rows[1][1], rows[2][1], 0f,
            rows[0][2], rows[1][2], rows[2][2], 0f,
            offset, offset, offset, 1f,
        )
    }

    /**
     * Opaque black bitmap for the fade overlays, twice as wide as high so that it covers both
     * portrait and landscape frames of [targetHeight] lines.
     */
    fun createBlackBitmap(targetHeight: Int): Bitmap =
        Bitmap.createBitmap(targetHeight * 2, targetHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }

    /** Adds a fade from and to black at the clip edges; nothing when both fades are 0. */
    fun appendFadeOverlay(
        effects: MutableList<Effect>,
        bitmap: Bitmap,
        durationMs: Long,
        fadeInMs: Long,
        fadeOutMs: Long,
    ) {
        if (fadeInMs <= 0L && fadeOutMs <= 0L) return
        effects.add(OverlayEffect(listOf(FadeOverlay(bitmap, fadeInMs * 1000.0, fadeOutMs * 1000.0, durationMs * 1000.0))))
    }

    /** A still image shown for [durationMs] at 30 fps, with [effects] applied. */
    fun buildImageEditedItem(
        context: Context,
        uri: Uri,
        durationMs: Long,
        effects: List<Effect>,
    ): EditedMediaItem =
        EditedMediaItem.Builder(MediaItem.Builder().setUri(uri).setImageDurationMs(durationMs).build())
            .setFrameRate(30)
            .setEffects(Effects(emptyList(), effects))
            .build()

    /** Scales mono and stereo audio by [volume] (0..1). */
    fun createVolumeProcessor(volume: Float): AudioProcessor =
        ChannelMixingAudioProcessor().apply {
            putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(1, 1).scaleBy(volume))
            putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(2, 2).scaleBy(volume))
        }

    /**
     * Writes [durationMs] of silence as a 16-bit stereo WAV in the cache folder, used to start a
     * music track later on the timeline. Null for a zero length or when the file cannot be written.
     */
    fun createSilentWavFile(context: Context, durationMs: Long): File? {
        if (durationMs <= 0L) return null
        val channels = 2
        val dataSize = (durationMs * SILENCE_SAMPLE_RATE / 1000L).toInt() * channels * 2
        val file = File(context.cacheDir, "silence_${durationMs}ms.wav")
        if (file.length() == 44L + dataSize) return file
        return try {
            FileOutputStream(file).use { out ->
                out.write(wavHeader(dataSize, SILENCE_SAMPLE_RATE, channels))
                val zeros = ByteArray(8192)
                var left = dataSize
                while (left > 0) {
                    val n = minOf(left, zeros.size)
                    out.write(zeros, 0, n)
                    left -= n
                }
            }
            file
        } catch (e: Exception) {
            file.delete()
            null
        }
    }

    /** Canonical 44-byte RIFF header for 16-bit PCM. */
    internal fun wavHeader(dataSize: Int, sampleRate: Int, channels: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort())
            putInt(sampleRate); putInt(sampleRate * channels * 2); putShort((channels * 2).toShort()); putShort(16)
            put("data".toByteArray()); putInt(dataSize)
        }.array()
}
