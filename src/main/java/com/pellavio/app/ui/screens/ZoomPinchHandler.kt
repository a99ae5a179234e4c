/*
 * Turns two-finger pinch gestures over the preview into zoom changes: each gesture event
 * multiplies the current zoomLevel by the event's scale factor and passes the result, with the
 * shared camera and zoom-control state, to applyZoom.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.pedro.library.rtmp.RtmpCamera2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// ── Pinch-Zoom-Geste ─────────────────────────────────────────────────────────
// Erkennt Zweifinger-Pinch über der Kamera-Vorschau.

internal class ZoomPinchHandler(
    private val zoomLevel: MutableFloatState,
    private val cameraRef: MutableState<RtmpCamera2?>,
    private val hideZoomJob: MutableState<Job?>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val maxZoom: MutableFloatState,
    private val showZoomControls: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, _, zoom, _ ->
            val newZoom = zoomLevel.floatValue * zoom
            applyZoom(
                cameraRef = cameraRef,
                hideZoomJob = hideZoomJob,
                coroutineScope = coroutineScope,
                maxZoom = maxZoom,
                zoomLevel = zoomLevel,
                showZoomControls = showZoomControls,
                newLevel = newZoom,
            )
        }
    }
}
