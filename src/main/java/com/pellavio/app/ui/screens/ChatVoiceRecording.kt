package com.pellavio.app.ui.screens

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pellavio.app.data.local.MessageEntity
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.sendRecordedVoiceMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

// Voice messages of the chat: the record control's gesture (RecordingGesture) starts, sends and
// cancels through these. All state lives in the chat screen's holders.

/** Level samples kept for the meter (one every 100 ms). */
private const val MAX_AMPLITUDE_SAMPLES = 60

/**
 * Starts recording AAC/M4A into the cache, holds a wake lock (at most ten minutes) and samples
 * the input level every 100 ms into [recordingAmplitudes] while [isRecording].
 */
internal fun startRecording(
    viewModel: MainViewModel,
    context: Context,
    powerManager: PowerManager,
    recordingAmplitudes: SnapshotStateList<Float>,
    recordingScope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    recordingWakeLock: MutableState<PowerManager.WakeLock?>,
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    amplitudeSamplerJob: MutableState<Job?>,
) {
    if (isRecording.value) return
    try {
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        rec.setAudioSource(MediaRecorder.AudioSource.MIC)
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        rec.setAudioEncodingBitRate(64_000)
        rec.setAudioSamplingRate(44_100)
        rec.setOutputFile(file.absolutePath)
        rec.prepare()
        rec.start()
        recorder.value = rec
        recordingFile.value = file
        recordingAmplitudes.clear()
        isRecording.value = true
        recordingWakeLock.value = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pellavio:voice").apply { acquire(10 * 60_000L) }
        amplitudeSamplerJob.value = recordingScope.launch {
            while (isRecording.value) {
                val amp = try { rec.maxAmplitude / 32767f } catch (_: Exception) { 0f }
                recordingAmplitudes.add(amp)
                if (recordingAmplitudes.size > MAX_AMPLITUDE_SAMPLES) recordingAmplitudes.removeAt(0)
                delay(100)
            }
        }
    } catch (e: Exception) {
        recorder.value?.release()
        recorder.value = null
        recordingFile.value?.delete()
        recordingFile.value = null
        isRecording.value = false
        viewModel.setVoiceRecordError("Aufnahme nicht möglich: ${e.message}")
    }
}

/**
 * Ends the recording and releases recorder and wake lock; returns the file when it holds audio.
 * Both recording flags are reset.
 */
private fun finishRecording(
    recordingAmplitudes: SnapshotStateList<Float>,
    recorder: MutableState<MediaRecorder?>,
    isRecording: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
    amplitudeSamplerJob: MutableState<Job?>,
    recordingWakeLock: MutableState<PowerManager.WakeLock?>,
    recordingFile: MutableState<File?>,
): File? {
    amplitudeSamplerJob.value?.cancel()
    amplitudeSamplerJob.value = null
    val rec = recorder.value
    // stop() throws when nothing was recorded (a very short press); the file is then unusable.
    val ok = try { rec?.stop(); rec != null } catch (_: Exception) { false }
    rec?.release()
    recorder.value = null
    recordingWakeLock.value?.let { if (it.isHeld) it.release() }
    recordingWakeLock.value = null
    recordingAmplitudes.clear()
    isRecording.value = false
    isRecordingLocked.value = false
    val file = recordingFile.value
    recordingFile.value = null
    return if (ok && file != null && file.length() > 0) file else { file?.delete(); null }
}

/**
 * Ends the recording and sends it as a voice message (as a reply when one is set, which is then
 * cleared). With [chatSoundSendOn] a short tone confirms it.
 */
internal fun stopAndSend(
    viewModel: MainViewModel,
    chatId: String,
    context: Context,
    recordingAmplitudes: SnapshotStateList<Float>,
    chatSoundSendOn: Boolean,
    isGroup: Boolean,
    recorder: MutableState<MediaRecorder?>,
    isRecording: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
    replyToMessage: MutableState<MessageEntity?>,
    amplitudeSamplerJob: MutableState<Job?>,
    recordingWakeLock: MutableState<PowerManager.WakeLock?>,
    recordingFile: MutableState<File?>,
) {
    val peak = recordingAmplitudes.maxOrNull() ?: 0f
    val file = finishRecording(recordingAmplitudes, recorder, isRecording, isRecordingLocked, amplitudeSamplerJob, recordingWakeLock, recordingFile)
    if (file == null) {
        viewModel.setVoiceRecordError("Zu kurz – halten zum Aufnehmen")
        return
    }
    val r = replyToMessage.value
    replyToMessage.value = null
    // The view model's scope, so sending outlives the screen.
    viewModel.viewModelScope.launch {
        sendRecordedVoiceMessage(viewModel, file, false, peak, null, isGroup, chatId, r?.content, r?.senderId, r?.mediaType, r?.messageId) {
            if (chatSoundSendOn) playSendTone()
        }
    }
}

/** Ends the recording and throws it away. */
internal fun cancelRecording(
    viewModel: MainViewModel,
    context: Context,
    recordingAmplitudes: SnapshotStateList<Float>,
    recorder: MutableState<MediaRecorder?>,
    isRecording: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
    amplitudeSamplerJob: MutableState<Job?>,
    recordingWakeLock: MutableState<PowerManager.WakeLock?>,
    recordingFile: MutableState<File?>,
) {
    finishRecording(recordingAmplitudes, recorder, isRecording, isRecordingLocked, amplitudeSamplerJob, recordingWakeLock, recordingFile)?.delete()
}

/** Short confirmation tone after a voice message went out. */
private fun playSendTone() {
    try {
        val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 120)
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ tone.release() }, 300)
    } catch (_: Exception) { }
}
