/*
 * Restores both the image and the video to an unzoomed, unpanned state by setting each scale to 1
 * and each offset to zero.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.geometry.Offset

internal suspend fun resetTransforms(
    imgScale: androidx.compose.runtime.MutableFloatState,
    imgOffset: androidx.compose.runtime.MutableState<Offset>,
    vidScale: androidx.compose.runtime.MutableFloatState,
    vidOffset: androidx.compose.runtime.MutableState<Offset>,
) {
    imgScale.floatValue = 1f
    imgOffset.value = Offset.Zero
    vidScale.floatValue = 1f
    vidOffset.value = Offset.Zero
}
