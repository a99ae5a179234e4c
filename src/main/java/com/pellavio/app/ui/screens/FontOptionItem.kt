/*
 * Renders one font choice as a rounded chip in a lazy list and highlights it when its index equals
 * the shared font index. The shared MutableIntState is read here to pick colors and border width,
 * and written by the tap handler, so a tap makes every chip that reads it recompose with the new
 * selection. The font's name, style, weight and family come from four parallel arrays at the same
 * index, so the index must be valid in all of them.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Font-selector item for the overlay-text editor.
 *
 * The [Modifier.pointerInput] is placed after clip()/background()/border()/padding(),
 * so the tap region matches the chip bounds.
 */
internal class FontOptionItem(private val overlayTextFontIndex: MutableIntState) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val selected = index == overlayTextFontIndex.intValue
    // Keyed on index, so the handler, which captures the index, is rebuilt only when this item's
    // index changes.
    val handler = remember(index) { OverlayTextFontPointerHandler(index, overlayTextFontIndex) }

    Box(
      modifier = Modifier
        .clip(RoundedCornerShape(8.dp))
        .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
        .border(if (selected) 2.dp else 0.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
        .padding(horizontal = 12.dp, vertical = 8.dp)
        .pointerInput(Unit, handler),
      contentAlignment = Alignment.Center
    ) {
      // Selected chips put onPrimaryContainer text over primaryContainer. Unselected chips put
      // onSurfaceVariant text over surfaceVariant.
      Text(
        text = FONT_NAMES[index],
        color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        fontStyle = FONT_STYLES[index],
        fontWeight = FONT_WEIGHTS[index],
        fontFamily = FONT_FAMILIES[index]
      )
    }
  }
}
