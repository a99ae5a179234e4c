package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler for an individual font option. Captures [index] at creation;
 * tapping selects that font.
 */
internal class OverlayTextFontPointerHandler(private val index: Int, private val overlayTextFontIndex: MutableIntState) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Runs while the chip stays attached. Each tap stores the captured index, even when that font
    // is already selected.
    detectTapGestures(
      onTap = {
        overlayTextFontIndex.intValue = index
      }
    )
  }
}
