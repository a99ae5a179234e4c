/*
 * Installs a tap detector that writes one fixed color into shared brush-color state, so each tap
 * on the element it is attached to makes that color the current brush color.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Selects the given color as the brush color when tapped.
 */
internal class BrushColorTapHandler(
    private val color: Color,
    private val brushColorDelegate: MutableState<Color>
) : @Suppress("DEPRECATION") PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        @Suppress("DEPRECATION")
        detectTapGestures(onTap = { brushColorDelegate.value = color })
    }
}
