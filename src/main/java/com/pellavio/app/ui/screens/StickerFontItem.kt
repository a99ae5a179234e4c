/*
 * Renders one selectable font chip for a lazy list. The chip shows FONT_NAMES[index], styled with
 * the matching entries of FONT_STYLES, FONT_WEIGHTS and FONT_FAMILIES. Tapping the chip stores
 * index in the shared textDialogFontIndex. Selection depends only on the index, and the chip
 * matching the shared value gets primaryContainer colors and a 2.dp border.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class StickerFontItem(private val textDialogFontIndex: MutableIntState) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // A chip is selected when its index equals the shared value; for example, with intValue 2
        // only the third chip is highlighted.
        val selected = index == textDialogFontIndex.intValue
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (selected) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant
                )
                // The border is always applied; unselected items get a zero width.
                .border(if (selected) 2.dp else 0.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .pointerInput(Unit) { detectTapGestures { textDialogFontIndex.intValue = index } },
            contentAlignment = Alignment.Center,
        ) {
            // The four font lists are read at the same index, so each must hold an entry for every
            // index the list passes in.
            Text(
                text = FONT_NAMES[index],
                color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontStyle = FONT_STYLES[index],
                fontWeight = FONT_WEIGHTS[index],
                fontFamily = FONT_FAMILIES[index],
            )
        }
    }
}
