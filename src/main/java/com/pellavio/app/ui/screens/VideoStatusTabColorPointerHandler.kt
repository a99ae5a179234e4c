/*
 * A tap handler for one color swatch: once attached through pointerInput, it writes the swatch's
 * fixed color into the shared text color state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class VideoStatusTabColorPointerHandler(private val color: Color, private val textColor: MutableState<Color>) :
    PointerInputEventHandler {
    // Picks this color for the text on tap
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps looping over gestures while the handler runs, so every later tap
        // assigns the same color again.
        detectTapGestures(onTap = { textColor.value = color })
    }
}
