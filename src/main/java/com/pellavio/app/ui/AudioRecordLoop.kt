package com.pellavio.app.ui

import android.media.AudioRecord
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import timber.log.Timber

/**
 * Liest PCM-Daten aus dem laufenden [AudioRecord] und schreibt sie in die [pcmFile].
 *
 * Läuft, solange die Sprachaufnahme aktiv ist und [scope] nicht abgebrochen wurde.
 *
 * Zusätzlich wird die Lautstärke (RMS) live an [updateLiveAmplitude] gemeldet und normiert in
 * [voiceRecordingAmplitudes] gespeichert.
 */
internal suspend fun MainViewModel.audioRecordLoop(
    scope: CoroutineScope,
    bufferSize: Int,
    pcmFile: File,
    audioRecord: AudioRecord,
) {
    // bufferSize is in bytes and each 16-bit sample takes two, so 4096 bytes gives 2048 shorts.
    val shortBuffer = ShortArray(bufferSize / 2)
    FileOutputStream(pcmFile).use { fos ->
        while (scope.isActive && _isRecordingVoice.value) {
            // A zero or negative result (an error code) writes nothing, and the loop simply reads
            // again.
            val shortsRead = audioRecord.read(shortBuffer, 0, shortBuffer.size)
            if (shortsRead > 0) {
                // Schreibe 16-bit little-endian PCM
                val byteBuffer = ByteArray(shortsRead * 2)
                for (i in 0 until shortsRead) {
                    // Low byte first, then high byte, so 0x1234 is written as 0x34, 0x12.
                    byteBuffer[i * 2] = (shortBuffer[i].toInt() and 0xFF).toByte()
                    byteBuffer[i * 2 + 1] = ((shortBuffer[i].toInt() shr 8) and 0xFF).toByte()
                }
                fos.write(byteBuffer)

                // Lautstärke (RMS) live berechnen für Recorder-UI-Waveform und Gespeicherte Daten
                var sumSquares = 0.0
                for (i in 0 until shortsRead) {
                    sumSquares += shortBuffer[i].toDouble() * shortBuffer[i].toDouble()
                }
                // shortsRead is above zero here, so this never divides by zero.
                val rms = sqrt(sumSquares / shortsRead).toFloat()

                // Maximaler positiver Short-Wert ist 32767 für die Skalierung
                val normalizedRms = rms.coerceIn(0f, 32767f)

                // Live-Amplitude für die Recording-UI
                updateLiveAmplitude(normalizedRms.toInt())

                // Normiert speichern (0.0 bis 1.0)
                voiceRecordingAmplitudes.add((normalizedRms / 32767f).coerceIn(0f, 1f))
            }
        }
    }
    Timber.tag("LETHE_AUDIO").d("AudioRecord Lese-Loop beendet")
}
