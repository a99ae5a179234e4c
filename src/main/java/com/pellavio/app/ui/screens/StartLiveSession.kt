/*
 * Starts a live session. It loads the stream key in the background, connects live chat for the
 * creator, requests camera and microphone permission if it is not yet granted, and then restarts
 * the controls' hide timer.
 */
package com.pellavio.app.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadStreamKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun startLiveSession(
    viewModel: MainViewModel,
    creatorId: String,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    hasPermissions: MutableState<Boolean>,
    hideControlsJob: MutableState<Job?>,
    coroutineScope: CoroutineScope,
    showControls: MutableState<Boolean>,
) {
    // The key callback discards its result. Launching the call keeps this function non-suspending.
    coroutineScope.launch { viewModel.loadStreamKey { _ -> } }
    viewModel.connectLiveChat(creatorId)
    // The request is only launched here; hasPermissions is read but not updated.
    if (!hasPermissions.value) {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
            ),
        )
    }
    resetHideTimer(
        hideControlsJob = hideControlsJob,
        coroutineScope = coroutineScope,
        showControls = showControls,
    )
}
