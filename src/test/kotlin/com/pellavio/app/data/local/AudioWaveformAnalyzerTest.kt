/*
 * Feeds synthetic sine tones to WaveformAccumulator and checks per-segment loudness and pitch
 * bars, plus the peak-based gain of AudioWaveformAnalyzer.normalizationGain.
 */
package com.pellavio.app.data.local

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioWaveformAnalyzerTest {
    /**
     * Sample i is sin(2π·hz·i/rate)·amplitude·32767, so amplitude 0.8 peaks near 26214.
     */
    private fun tone(hz: Double, amplitude: Double, seconds: Double, rate: Int) =
        ShortArray((seconds * rate).toInt()) { (sin(2 * PI * hz * it / rate) * amplitude * 32767).toInt().toShort() }

    @Test
    fun barsFollowLevelAndPitchOfEachStretch() {
        val rate = 8000
        // First second: loud 200 Hz, second second: quiet 800 Hz, both channels equal.
        val mono = tone(200.0, 0.8, 1.0, rate) + tone(800.0, 0.2, 1.0, rate)
        // Interleaves the same sample into both channels: index it/2 repeats each mono sample
        // twice.
        val stereo = ShortArray(mono.size * 2) { mono[it / 2] }
        // expectedSamples counts frames per channel: 16000 frames split into 4 segments of 4000,
        // half a second each, so each tone fills two segments.
        val acc = WaveformAccumulator(segments = 4, sampleRate = rate, expectedSamples = mono.size.toLong())
        acc.add(stereo, channels = 2)
        val w = acc.result()

        // Bars are relative to the largest value: amplitude 0.2/0.8 and pitch 200/800 both give
        // 0.25.
        assertArrayEquals(floatArrayOf(1f, 1f, 0.25f, 0.25f), w.amplitudes, 0.02f)
        assertArrayEquals(floatArrayOf(0.25f, 0.25f, 1f, 1f), w.frequencies, 0.02f)
        // Silence stays flat instead of dividing by zero.
        assertArrayEquals(FloatArray(3), WaveformAccumulator(3, rate, 0).result().amplitudes, 0f)
    }

    @Test
    fun gainLiftsThePeakToMinus3DbButNeverMoreThanEightfold() {
        // The target is 0.708 of full scale (−3 dB): 0.708·32767/16384 is about 1.416.
        assertEquals(0.708f * 32767 / 16384, AudioWaveformAnalyzer.normalizationGain(16384), 0.001f)
        // A peak of 100 would need about 232-fold gain, so the cap of 8 applies.
        assertEquals(8f, AudioWaveformAnalyzer.normalizationGain(100), 0f)
        // A zero peak gives unity gain instead of dividing by zero.
        assertEquals(1f, AudioWaveformAnalyzer.normalizationGain(0), 0f)
        assertTrue(AudioWaveformAnalyzer.normalizationGain(32767) < 1f)
    }
}
