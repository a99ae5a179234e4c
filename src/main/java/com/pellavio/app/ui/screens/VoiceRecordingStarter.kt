/*
 * Starts a voice recording by passing the recorder, wake lock, output file, amplitude list and
 * sampler job holders to startRecording. It then marks the recording as locked when it actually
 * started. The lock holder is the only one not passed to startRecording; it is changed only here,
 * after that call returns.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.PowerManager

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pellavio.app.ui.MainViewModel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class VoiceRecordingStarter(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val powerManager: PowerManager,
    private val recordingAmplitudes: SnapshotStateList<Float>,
    private val recordingScope: CoroutineScope,
    private val isRecording: MutableState<Boolean>,
    private val recordingWakeLock: MutableState<android.os.PowerManager.WakeLock?>,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val amplitudeSamplerJob: MutableState<Job?>,
    private val isRecordingLocked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        startRecording(
            viewModel, context, powerManager, recordingAmplitudes, recordingScope,
            isRecording, recordingWakeLock, recorder, recordingFile, amplitudeSamplerJob
        )
        // isRecording is read after startRecording returns, so a start that leaves it false also
        // leaves isRecordingLocked unchanged.
        if (isRecording.value) {
            isRecordingLocked.value = true
        }
    }
}
