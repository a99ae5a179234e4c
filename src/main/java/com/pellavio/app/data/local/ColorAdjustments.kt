package com.pellavio.app.data.local

/**
 * Colour settings of the video editor. Each value runs from -1 to 1; 0 leaves the picture as it
 * is, so the default instance means "no adjustment".
 */
data class ColorAdjustments(
    val brightness: Float = 0f,
    val contrast: Float = 0f,
    val saturation: Float = 0f,
) {
    val isNeutral: Boolean get() = brightness == 0f && contrast == 0f && saturation == 0f
}
