/*
 * Moves the target value of an image-load progress indicator according to the state of the Coil
 * painter.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import coil.compose.AsyncImagePainter

private fun updateProgressTarget(
    isActiveLoading: Boolean,
    imagePainterState: AsyncImagePainter.State,
    progressTarget: MutableFloatState
) {
    // Acts only while loading is active: Loading sets the target to 0.90 and Success sets it to 1.
    // Any other state, such as Error, leaves the target unchanged.
    when {
        !isActiveLoading -> Unit
        imagePainterState is AsyncImagePainter.State.Loading ->
            progressTarget.floatValue = 0.90f
        imagePainterState is AsyncImagePainter.State.Success ->
            progressTarget.floatValue = 1f
    }
}
