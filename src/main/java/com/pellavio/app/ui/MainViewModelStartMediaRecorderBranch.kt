package com.pellavio.app.ui

/** Liest während der Sprachaufnahme alle 80 ms die Mikrofon-Lautstärke (maxAmplitude),
 * aktualisiert damit die Live-Anzeige und sammelt die normalisierten Werte in
 * `voiceRecordingAmplitudes`. Endet von selbst, sobald die Aufnahme stoppt. */
private suspend fun MainViewModel.startMediaRecorderBranch() {
    // Kurze Wartezeit vor der ersten Messung.
    kotlinx.coroutines.delay(100)
    while (_isRecordingVoice.value) {
        // Without a recorder this reads 0 and sampling continues; 16384 normalizes to about 0.5.
        val amp = mediaRecorder?.maxAmplitude ?: 0
        updateLiveAmplitude(amp)
        // Normalisiere 0..32767 → 0..1.
        voiceRecordingAmplitudes.add((amp / 32767f).coerceIn(0f, 1f))
        kotlinx.coroutines.delay(80)
    }
}
