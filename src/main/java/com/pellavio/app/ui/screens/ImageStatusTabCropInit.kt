package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/** Initialize crop rect to full container once crop mode is on and the container has been measured. */
internal suspend fun imageStatusTabCropInit(
    cropModeEnabled: MutableState<Boolean>,
    boxSize: MutableState<IntSize>,
    cropInitialized: MutableState<Boolean>,
    cropLeft: MutableState<Float>,
    cropTop: MutableState<Float>,
    cropRight: MutableState<Float>,
    cropBottom: MutableState<Float>
) {
    // A width of 0 or 1 means the box is not measured yet. The flag makes this run only once, so
    // later crop edits are not reset.
    if (cropModeEnabled.value && boxSize.value.width > 1 && !cropInitialized.value) {
        cropLeft.value = 0f
        cropTop.value = 0f
        // The rect is in container pixels. A 1080×1920 box gives (0, 0, 1080, 1920).
        cropRight.value = boxSize.value.width.toFloat()
        cropBottom.value = boxSize.value.height.toFloat()
        cropInitialized.value = true
    }
}
