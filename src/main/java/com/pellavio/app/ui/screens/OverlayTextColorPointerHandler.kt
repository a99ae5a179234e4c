package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler for an individual color swatch. Tapping it sets the overlay text color
 * to the [color] captured at creation.
 */
internal class OverlayTextColorPointerHandler(private val color: Color, private val overlayTextColor: MutableState<Color>) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Suspends while the swatch is attached. Every tap writes the same captured color, so repeated
    // taps change nothing further.
    detectTapGestures(
      onTap = OverlayTextColorTap(color, overlayTextColor)
    )
  }
}
