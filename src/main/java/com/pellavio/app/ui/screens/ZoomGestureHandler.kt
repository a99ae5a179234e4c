/*
 * Applies pinch gestures to camera zoom by multiplying the current ratio by each gesture step's
 * scale and clamping to the min and max ratios held in state.
 */
package com.pellavio.app.ui.screens

import androidx.camera.core.Camera
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private class ZoomGestureHandler(
    private val cameraRef: MutableState<Camera?>,
    private val zoomRatio: MutableFloatState,
    private val minZoom: MutableFloatState,
    private val maxZoom: MutableFloatState,
) {
    suspend fun handle(scope: PointerInputScope) {
        // Pan and rotation are ignored, and gestures with no bound camera change nothing.
        scope.detectTransformGestures { _, _, zoom, _ ->
            val cam = cameraRef.value ?: return@detectTransformGestures
            // For example ratio 2.0 with a step factor of 1.5 gives 3.0, cut to 2.5 if that is
            // maxZoom.
            val z =
                (zoomRatio.floatValue * zoom)
                    .coerceIn(minZoom.floatValue, maxZoom.floatValue)
            zoomRatio.floatValue = z
            cam.cameraControl.setZoomRatio(z)
        }
    }
}
