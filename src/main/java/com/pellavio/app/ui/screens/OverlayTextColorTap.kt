/*
 * A tap callback that writes the captured color into the shared overlay-text color state. It
 * ignores the tap position.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal class OverlayTextColorTap(private val color: Color, private val overlayTextColor: MutableState<Color>) : Function1<Offset, Unit> {
  override fun invoke(offset: Offset) {
    overlayTextColor.value = color
  }
}
