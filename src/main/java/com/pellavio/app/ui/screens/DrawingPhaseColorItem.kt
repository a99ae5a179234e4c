/*
 * Draws one 32dp circular color swatch in a lazy list. The swatch gets a thick primary-color ring
 * when it is the chosen color and the eraser is off, and a thin outline otherwise. Tapping it
 * reports its own color.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DrawingPhaseColorItem(
    color: Color,
    selectedColor: Color,
    isEraser: Boolean,
    onColorChange: (Color) -> Unit,
) {
  // Eraser mode unselects every swatch, even the one equal to selectedColor.
  val isSelected = selectedColor == color && !isEraser
  val borderWidth = if (isSelected) 3.dp else 1.dp
  val borderColor =
      if (isSelected) MaterialTheme.colorScheme.primary
      else MaterialTheme.colorScheme.outlineVariant
  // Remembered so the same click lambda is kept until onColorChange or color changes.
  val onClick = remember(onColorChange, color) { { onColorChange(color) } }
  
  Box(
      modifier =
          Modifier.size(32.dp).clip(CircleShape).background(color)
              .border(borderWidth, borderColor, CircleShape).clickable(onClick = onClick),
  )
}
