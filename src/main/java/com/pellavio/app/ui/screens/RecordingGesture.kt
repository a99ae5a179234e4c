/*
 * Handles one press on the voice-record control, from first touch to release. It sorts the press
 * into one of three paths: finishing an unlocked recording that is already running, a short tap
 * that does nothing, or a hold that starts recording. During a hold it tracks the finger's drag,
 * which can lock or cancel the recording. All recorder, wake lock, file and sampler state lives in
 * caller-owned MutableState holders. The same holders are passed to startRecording, stopAndSend
 * and cancelRecording, so every path works on one shared recording.
 */
package com.pellavio.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.PowerManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun AwaitPointerEventScope.recordingGesture(
    context: Context,
    audioPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isRecording: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
    viewModel: MainViewModel,
    chatId: String,
    recordingAmplitudes: SnapshotStateList<Float>,
    chatSoundSendOn: Boolean,
    isGroup: Boolean,
    recorder: MutableState<MediaRecorder?>,
    replyToMessage: MutableState<MessageEntity?>,
    amplitudeSamplerJob: MutableState<Job?>,
    recordingWakeLock: MutableState<PowerManager.WakeLock?>,
    recordingFile: MutableState<File?>,
    powerManager: PowerManager,
    recordingScope: CoroutineScope
) {
    // requireUnconsumed = false catches the press even if another handler already consumed the
    // down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (isRecording.value && !isRecordingLocked.value) {
        // An unlocked recording in progress is finished by the next release
        waitForUpOrCancellation()
        stopAndSend(
            viewModel, chatId, context, recordingAmplitudes, chatSoundSendOn, isGroup,
            recorder, isRecording, isRecordingLocked, replyToMessage,
            amplitudeSamplerJob, recordingWakeLock, recordingFile
        )
        return
    }
    // Releasing within 250 ms counts as a tap and does not start recording
    val finishedDuringWindow = withTimeoutOrNull(250) {
        var released: PointerInputChange? = null
        // Only the original pointer's release ends the wait. Other fingers' events are read and
        // ignored until the timeout returns null, which makes the comparison false.
        while (released == null) {
            released = awaitPointerEvent().changes.firstOrNull { it.id == down.id && it.changedToUpIgnoreConsumed() }
        }
        released
    } != null
    if (finishedDuringWindow) return
    // Permission is checked only after the press outlasts the tap window. If it is missing, the
    // request is launched and the gesture ends without recording, so the user must press again
    // once it is granted.
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
    ) {
        audioPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    startRecording(
        viewModel, context, powerManager, recordingAmplitudes,
        recordingScope, isRecording, recordingWakeLock, recorder, recordingFile, amplitudeSamplerJob
    )
    var totalDy = 0f
    var totalDx = 0f
    while (true) {
        val event = awaitPointerEvent()
        // The tracked pointer may be absent from an event's changes. That case is treated as the
        // end of the gesture.
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null) {
            // A locked recording keeps running after the finger is gone. Only an unlocked one is
            // sent here.
            if (!isRecordingLocked.value) stopAndSend(
                viewModel, chatId, context, recordingAmplitudes, chatSoundSendOn, isGroup,
                recorder, isRecording, isRecordingLocked, replyToMessage,
                amplitudeSamplerJob, recordingWakeLock, recordingFile
            )
            break
        }
        val dragAmount = change.positionChange()
        // Consuming each change keeps other pointer handlers on this element from acting on the
        // same move.
        change.consume()
        // The release check runs before accumulating, so the last delta never triggers a lock or
        // cancel.
        if (change.changedToUpIgnoreConsumed()) {
            if (!isRecordingLocked.value) stopAndSend(
                viewModel, chatId, context, recordingAmplitudes, chatSoundSendOn, isGroup,
                recorder, isRecording, isRecordingLocked, replyToMessage,
                amplitudeSamplerJob, recordingWakeLock, recordingFile
            )
            break
        }
        // The totals are cumulative pixel offsets from the press point. For example, three moves
        // of -30 px in x give -90, which passes -80 and cancels.
        totalDx += dragAmount.x
        totalDy += dragAmount.y
        // Swiping up locks the recording, swiping left cancels it
        if (totalDy < -80f && isRecording.value && !isRecordingLocked.value) isRecordingLocked.value = true
        // The cancel check does not look at the lock and runs after the lock check. A leftward
        // drag still cancels a locked recording, even within the same event that locked it.
        if (totalDx < -80f && isRecording.value) {
            cancelRecording(
                viewModel, context, recordingAmplitudes, recorder, isRecording, isRecordingLocked,
                amplitudeSamplerJob, recordingWakeLock, recordingFile
            )
            break
        }
    }
}
