/*
 * Installs the voice-record gesture on a pointer-input scope by running recordingGesture once per
 * gesture, for as long as the scope lives. Every argument is passed through unchanged. Because the
 * state holders are shared, each new gesture sees the recording state that the previous one left
 * behind.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.PowerManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun PointerInputScope.recordingPointerHandler(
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
    // awaitEachGesture restarts the block for each new gesture. When recordingGesture returns
    // early, for example after a tap or a permission request, it waits until all pointers are up
    // before starting again.
    awaitEachGesture {
        recordingGesture(
            context, audioPermLauncher, isRecording, isRecordingLocked, viewModel, chatId,
            recordingAmplitudes, chatSoundSendOn, isGroup, recorder, replyToMessage,
            amplitudeSamplerJob, recordingWakeLock, recordingFile, powerManager, recordingScope
        )
    }
}
