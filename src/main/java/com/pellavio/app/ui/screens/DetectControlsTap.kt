/*
 * Installs a tap detector on a pointer input scope that restarts the controls' hide timer on each
 * tap, passing the caller's job, scope and visibility state straight through.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

suspend fun PointerInputScope.detectControlsTap(
    hideControlsJob: MutableState<Job?>,
    coroutineScope: CoroutineScope,
    showControls: MutableState<Boolean>,
) {
    // detectTapGestures keeps listening and does not return while the pointer input is active.
    detectTapGestures(
        onTap = {
            resetHideTimer(
                hideControlsJob = hideControlsJob,
                coroutineScope = coroutineScope,
                showControls = showControls,
            )
        },
    )
}
