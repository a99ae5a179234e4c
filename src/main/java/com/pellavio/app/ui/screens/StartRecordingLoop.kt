/*
 * Polls the recorder's peak amplitude while recording is on. Each raw value goes to the view
 * model, and a scaled copy is appended to the waveform list.
 */
package com.pellavio.app.ui.screens

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.delay

private suspend fun startRecordingLoop(
    viewModel: MainViewModel,
    recordingAmplitudes: SnapshotStateList<Float>,
    isRecording: androidx.compose.runtime.MutableState<Boolean>,
    recorder: androidx.compose.runtime.MutableState<MediaRecorder?>
) {
    // Waits 100 ms before the first sample, then samples every 80 ms, about 12 times a second.
    delay(100)
    while (isRecording.value) {
        val amp = recorder.value?.maxAmplitude ?: 0
        viewModel.updateLiveAmplitude(amp)
        // Scaled to 0..1 by the 16-bit maximum: 16384 gives about 0.5, and a null recorder gives
        // 0.
        recordingAmplitudes.add((amp / 32767f).coerceIn(0f, 1f))
        delay(80)
    }
}
