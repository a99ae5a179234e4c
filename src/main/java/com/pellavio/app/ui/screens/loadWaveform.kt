/*
 * Analyzes the audio at a URL into waveform data on the IO dispatcher and publishes it through the
 * caller's state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.AudioWaveformAnalyzer
import com.pellavio.app.data.local.WaveformData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lädt das Wellenform-Muster. */
internal suspend fun loadWaveform(url: String, waveformData: MutableState<WaveformData?>) {
    // A blank URL leaves the state untouched.
    if (url.isBlank()) return
    val data = withContext(Dispatchers.IO) { AudioWaveformAnalyzer.analyze(url, 60) }
    waveformData.value = data
}
