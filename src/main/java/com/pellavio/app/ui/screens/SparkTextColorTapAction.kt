/*
 * Writes a fixed color into the shared text-color state on each tap; the offset argument is
 * ignored, so tap position makes no difference.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

// Tap handler that picks the given text color
internal class SparkTextColorTapAction(
    private val color: Color,
    private val spTextColorDelegate: MutableState<Color>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        spTextColorDelegate.value = color
    }
}
