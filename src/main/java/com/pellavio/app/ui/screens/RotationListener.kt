/*
 * Converts raw device orientation degrees into a Surface rotation and pushes it to shared Compose
 * state and to the ImageCapture and VideoCapture currently held, so captured media follows how the
 * device is held. Callbacks only arrive while the listener is enabled; ListenerDisposable disables
 * it.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Suppress("LongParameterList")
class RotationListener(
    context: Context,
    private val currentRotation: MutableIntState,
    private val imageCaptureRef: MutableState<ImageCapture?>,
    private val videoCaptureRef: MutableState<VideoCapture<Recorder>?>,
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        // Unknown orientation, reported when the device lies flat, keeps the last rotation.
        if (orientation == ORIENTATION_UNKNOWN) return
        // Device orientation in degrees maps to the opposite surface rotation.
        val rotation =
            when (orientation) {
                in 45..134 -> Surface.ROTATION_270
                in 135..224 -> Surface.ROTATION_180
                in 225..314 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }
        if (currentRotation.intValue != rotation) {
            currentRotation.intValue = rotation
        }
        // Both use cases are updated on every callback and skipped while their reference is null.
        imageCaptureRef.value?.targetRotation = rotation
        videoCaptureRef.value?.targetRotation = rotation
    }

    companion object {
        private const val ORIENTATION_UNKNOWN = -1
    }
}
