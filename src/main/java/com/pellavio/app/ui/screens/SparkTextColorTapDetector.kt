/*
 * Each tap detected on a swatch runs a SparkTextColorTapAction, which stores this detector's color
 * in the shared text-color state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer input handler for a color swatch; a tap selects its color
internal class SparkTextColorTapDetector(
    private val color: Color,
    private val spTextColorDelegate: MutableState<Color>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening until the pointer input coroutine is cancelled.
        detectTapGestures(onTap = SparkTextColorTapAction(color, spTextColorDelegate))
    }
}
