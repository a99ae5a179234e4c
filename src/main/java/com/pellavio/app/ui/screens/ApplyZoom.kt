package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.pedro.library.rtmp.RtmpCamera2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The lowest zoom the live camera is set to; the same value it starts with. */
private const val MIN_LIVE_ZOOM = 0.7f

/** The zoom controls fade out after this long without a change. */
private const val ZOOM_CONTROLS_HIDE_DELAY_MS = 2_000L

/**
 * Sets the live camera's zoom to [newLevel], kept between 0.7 and [maxZoom], and shows the zoom
 * controls until the zoom has rested for two seconds.
 */
internal fun applyZoom(
    cameraRef: MutableState<RtmpCamera2?>,
    hideZoomJob: MutableState<Job?>,
    coroutineScope: CoroutineScope,
    maxZoom: MutableFloatState,
    zoomLevel: MutableFloatState,
    showZoomControls: MutableState<Boolean>,
    newLevel: Float,
) {
    val level = newLevel.coerceIn(MIN_LIVE_ZOOM, maxZoom.floatValue.coerceAtLeast(MIN_LIVE_ZOOM))
    zoomLevel.floatValue = level
    cameraRef.value?.setZoom(level)
    showZoomControls.value = true
    hideZoomJob.value?.cancel()
    hideZoomJob.value = coroutineScope.launch {
        delay(ZOOM_CONTROLS_HIDE_DELAY_MS)
        showZoomControls.value = false
    }
}
