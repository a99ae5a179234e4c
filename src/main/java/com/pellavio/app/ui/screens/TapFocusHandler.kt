/*
 * Turns taps on the camera preview into combined autofocus and auto-exposure metering at the
 * tapped point, and publishes the tap position, a pending-then-final result and a tap counter to
 * Compose state for a focus indicator. handle is meant to run inside a pointerInput block and
 * suspends for as long as tap detection runs. The focus result arrives later and is written back
 * on the supplied executor.
 */
package com.pellavio.app.ui.screens

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

private class TapFocusHandler(
    private val cameraRef: MutableState<Camera?>,
    private val previewView: PreviewView,
    private val executor: Executor,
    private val focusPoint: MutableState<Offset?>,
    private val focusSuccess: MutableState<Boolean?>,
    private val focusTick: MutableIntState,
) {
    suspend fun handle(scope: PointerInputScope) {
        // Taps before a camera is bound do nothing; otherwise focusSuccess goes back to null and
        // focusTick is bumped before metering starts, so the indicator restarts even for a repeat
        // tap on the same spot, and metering cancels itself after 5 seconds.
        scope.detectTapGestures(
            onTap = { point ->
                val cam = cameraRef.value ?: return@detectTapGestures
                val factory = previewView.meteringPointFactory
                val metering = factory.createPoint(point.x, point.y)

                val action =
                    FocusMeteringAction
                        .Builder(metering, FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE)
                        .setAutoCancelDuration(5, TimeUnit.SECONDS)
                        .build()

                focusPoint.value = point
                focusSuccess.value = null
                focusTick.intValue = focusTick.intValue + 1

                val future = cam.cameraControl.startFocusAndMetering(action)
                future.addListener({
                    // A failed or cancelled request counts as unsuccessful instead of throwing
                    // inside the listener.
                    val ok =
                        try {
                            future.get().isFocusSuccessful
                        } catch (e: Exception) {
                            false
                        }
                    focusSuccess.value = ok
                }, executor)
            },
        )
    }
}
