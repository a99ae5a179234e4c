package com.pellavio.app.data.local

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Reads audio files for the waveform bars of audio messages and lifts quiet voice recordings to a
 * usable level. Both decode with the platform codecs; run them off the main thread.
 */
object AudioWaveformAnalyzer {
    private const val TAG = "AudioWaveform"
    private const val TIMEOUT_US = 10_000L

    /** Peak level a normalized recording is raised to (0.708 = -3 dBFS). */
    private const val TARGET_PEAK = 0.708f

    /** Upper bound of the gain, so that noise in a near-silent recording is not blown up. */
    private const val MAX_GAIN = 8f

    /**
     * Waveform of the audio at [path] (a file path or an http(s) URL) in [segments] bars. A source
     * that cannot be decoded gives silent bars instead of an error.
     */
    fun analyze(path: String, segments: Int = 80): WaveformData {
        return try {
            decode(path) { format -> WaveformAccumulator(segments, format.sampleRate, format.expectedSamples) }
                ?.result() ?: silent(segments)
        } catch (e: Exception) {
            Log.w(TAG, "Wellenform nicht lesbar: $path (${e.message})")
            silent(segments)
        }
    }

    /**
     * Raises the peak of a recording to -3 dBFS (at most ×8) and writes it as a new AAC file next
     * to [file]. Returns [file] itself when it is already loud enough or cannot be processed.
     */
    fun normalizeAudio(file: File): File {
        val out = File(file.parentFile, file.nameWithoutExtension + "_norm.m4a")
        return try {
            val pcm = decode(file.absolutePath) { format -> PcmCollector(format.sampleRate, format.channels) }
                ?: return file
            val gain = normalizationGain(pcm.peak())
            if (gain <= 1.05f) return file
            encodeAac(pcm.samples(gain), pcm.sampleRate, pcm.channels, out)
            out
        } catch (e: Exception) {
            Log.w(TAG, "Normalisierung fehlgeschlagen: ${e.message}")
            out.delete()
            file
        }
    }

    /** Gain that lifts [peak] (0..32767) to [TARGET_PEAK], capped at [MAX_GAIN]; 1 for silence. */
    internal fun normalizationGain(peak: Int): Float =
        if (peak <= 0) 1f else min(TARGET_PEAK * Short.MAX_VALUE / peak, MAX_GAIN)

    private fun silent(segments: Int) = WaveformData(FloatArray(segments), FloatArray(segments))

    /** What the decoder reports about the PCM it produces. */
    internal class PcmFormat(val sampleRate: Int, val channels: Int, val expectedSamples: Long)

    /** Receives decoded 16-bit PCM, interleaved by channel. */
    internal interface PcmSink {
        fun add(frame: ShortArray, channels: Int)
    }

    /**
     * Decodes the first audio track of [path] to 16-bit PCM and feeds it to the sink that
     * [createSink] builds once the output format is known. Returns null when there is no audio
     * track.
     */
    private fun <S : PcmSink> decode(path: String, createSink: (PcmFormat) -> S): S? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(path)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            extractor.selectTrack(track)
            val inputFormat = extractor.getTrackFormat(track)
            val durationUs = if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) inputFormat.getLong(MediaFormat.KEY_DURATION) else 0L
            codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(inputFormat, null, null, 0)
            codec.start()

            var sink: S? = null
            var channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = codec.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || (outIndex >= 0 && sink == null)) {
                    val format = codec.outputFormat
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) format.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
                    require(encoding == AudioFormat.ENCODING_PCM_16BIT) { "PCM-Format $encoding nicht unterstützt" }
                    if (sink == null) sink = createSink(PcmFormat(rate, channels, durationUs * rate / 1_000_000L))
                }
                if (outIndex >= 0) {
                    if (info.size > 0) {
                        val shorts = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.nativeOrder()).asShortBuffer()
                        val frame = ShortArray(info.size / 2)
                        shorts.position(info.offset / 2)
                        shorts.get(frame)
                        sink!!.add(frame, channels)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            return sink
        } finally {
            try { codec?.stop() } catch (_: Exception) { }
            codec?.release()
            extractor.release()
        }
    }

    /** Encodes interleaved 16-bit PCM as AAC-LC into an MPEG-4 file. */
    private fun encodeAac(samples: ShortArray, sampleRate: Int, channels: Int, out: File) {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 64_000 * channels)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var track = -1
        var muxerStarted = false
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var position = 0
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = codec.getInputBuffer(inIndex)!!
                        buffer.clear()
                        val count = min(buffer.remaining() / 2, samples.size - position)
                        // Presentation time of the first sample in this buffer
                        val timeUs = position.toLong() / channels * 1_000_000L / sampleRate
                        if (count <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(samples, position, count)
                            codec.queueInputBuffer(inIndex, 0, count * 2, timeUs, 0)
                            position += count
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    muxerStarted = true
                } else if (outIndex >= 0) {
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (info.size > 0 && !isConfig && muxerStarted) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(outIndex)!!, info)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            try { codec.stop() } catch (_: Exception) { }
            codec.release()
            if (muxerStarted) try { muxer.stop() } catch (_: Exception) { }
            muxer.release()
        }
    }

    /** Keeps every sample for normalization; voice messages are short. */
    private class PcmCollector(val sampleRate: Int, val channels: Int) : PcmSink {
        private val chunks = ArrayList<ShortArray>()

        override fun add(frame: ShortArray, channels: Int) {
            chunks.add(frame)
        }

        fun peak(): Int = chunks.maxOfOrNull { c -> c.maxOfOrNull { abs(it.toInt()) } ?: 0 } ?: 0

        /** All samples multiplied by [gain], clipped to the 16-bit range. */
        fun samples(gain: Float): ShortArray {
            val all = ShortArray(chunks.sumOf { it.size })
            var i = 0
            for (c in chunks) for (s in c) {
                all[i++] = (s * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
            return all
        }
    }
}

/**
 * Reduces a PCM stream to bars as it is decoded, without holding the samples. Each bar gets the RMS
 * level of its stretch of audio and a frequency estimate from its zero crossings; both are scaled
 * so the largest bar is 1. [expectedSamples] (per channel) spreads the stream over the bars; 0 or
 * an estimate that is too small puts the rest into the last bar.
 */
internal class WaveformAccumulator(
    private val segments: Int,
    private val sampleRate: Int,
    private val expectedSamples: Long,
) : AudioWaveformAnalyzer.PcmSink {
    private val sumSquares = DoubleArray(segments)
    private val counts = LongArray(segments)
    private val crossings = LongArray(segments)
    private var index = 0L
    private var last = 0

    override fun add(frame: ShortArray, channels: Int) {
        var i = 0
        while (i + channels <= frame.size) {
            // Channels are averaged to mono.
            var sum = 0
            for (c in 0 until channels) sum += frame[i + c]
            addSample(sum / channels)
            i += channels
        }
    }

    fun addSample(sample: Int) {
        val bar = if (expectedSamples > 0) min((index * segments / expectedSamples).toInt(), segments - 1) else segments - 1
        val v = sample / 32768.0
        sumSquares[bar] += v * v
        counts[bar]++
        if ((sample >= 0) != (last >= 0)) crossings[bar]++
        last = sample
        index++
    }

    fun result(): WaveformData {
        val rms = FloatArray(segments) { if (counts[it] > 0) sqrt(sumSquares[it] / counts[it]).toFloat() else 0f }
        // Zero crossings per second, halved, approximate the dominant frequency in Hz.
        val freq = FloatArray(segments) { if (counts[it] > 0) crossings[it] * sampleRate / (2f * counts[it]) else 0f }
        return WaveformData(amplitudes = rms.scaledToMax(), frequencies = freq.scaledToMax())
    }

    private fun FloatArray.scaledToMax(): FloatArray {
        val top = maxOrNull() ?: 0f
        return if (top <= 0f) this else FloatArray(size) { max(0f, this[it] / top) }
    }
}
