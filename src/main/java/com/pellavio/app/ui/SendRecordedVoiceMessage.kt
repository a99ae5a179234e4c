/*
 * Prepares a finished recording for sending and hands it to the group or direct media-send path on
 * the main thread. Raw PCM is always re-encoded to M4A. Other recordings are normalized only when
 * they were recorded quietly. The live waveform is cached for the final file. Exceptions are
 * logged and shown through the voice-record error value rather than thrown.
 */
package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.data.local.AudioWaveformAnalyzer
import com.pellavio.app.data.local.WaveformData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File

/**
 * Enkodiert die Aufnahme bei Bedarf (Xiaomi/PCM → M4A), normalisiert leise Aufnahmen
 * und versendet sie als Audio-Nachricht. [onSent] wird danach auf dem Main-Thread aufgerufen.
 */
suspend fun sendRecordedVoiceMessage(
    model: MainViewModel,
    recordedFile: File,
    isRawPcm: Boolean,
    maxAmp: Float,
    liveWaveform: WaveformData?,
    isGroup: Boolean,
    chatId: String,
    replyToContent: String?,
    replyToSenderId: String?,
    replyToMediaType: String?,
    replyToMessageId: String?,
    onSent: (() -> Unit)? = null
) {
    try {
        val m4aFile: File = if (isRawPcm) {
            Timber.tag("LETHE_AUDIO").d("Konvertiere PCM → M4A (Xiaomi-Zweig)…")
            val encoded = model.convertPcmToM4a(recordedFile)
            recordedFile.delete()
            encoded
        } else {
            // maxAmp is floored at 0.01 so that silence cannot divide by zero. For example, a
            // maxAmp of 0.3 gives a gain of about 2.36 and triggers normalization, while 0.6 gives
            // 1.18 and the file is sent unchanged.
            val estimatedGain = (0.708f / maxAmp.coerceAtLeast(0.01f))
            val fileToSend = if (estimatedGain > 1.42f) AudioWaveformAnalyzer.normalizeAudio(recordedFile) else {
                Timber.tag("LETHE_AUDIO").d("Normalisierung übersprungen (estimatedGain=%.2f)", estimatedGain)
                recordedFile
            }
            fileToSend
        }
        model.cacheWaveformForFile(m4aFile, liveWaveform)
        // Deletes the original only if normalization produced a separate file; the PCM branch has
        // already deleted its input.
        if (!isRawPcm && m4aFile != recordedFile) recordedFile.delete()
        withContext(Dispatchers.Main) {
            if (isGroup) model.sendGroupMediaMessage(
                "audio", chatId, Uri.fromFile(m4aFile),
                replyToContent, replyToSenderId, replyToMediaType, replyToMessageId
            ) else model.sendMediaMessage(
                chatId, Uri.fromFile(m4aFile), "audio",
                replyToContent, replyToSenderId, replyToMediaType, replyToMessageId
            )
            onSent?.invoke()
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_AUDIO").e(e, "sendRecordedVoiceMessage: Fehler beim Enkodieren/Senden")
        model._voiceRecordError.value = "Sprachnachricht konnte nicht gesendet werden."
    }
}
