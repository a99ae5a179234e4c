/*
 * Draws one entry of a lazy font picker list as a rounded box that shows the font's name in that
 * font's own style, weight and family. The entry compares its index with the shared textFontIndex
 * to pick highlighted or plain colors and border width. A tap writes its index back into that
 * state, so on the next recomposition the highlight moves to the tapped entry and every other
 * entry goes plain.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class VideoStatusTabFontItem(private val textFontIndex: MutableIntState) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val isSelected = (index == textFontIndex.intValue)
        val itemModifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
            .border(if (isSelected) 2.dp else 0.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
        // Selects this font on tap
        val tapHandler = remember(index) {
            PointerInputEventHandler {
                detectTapGestures(onTap = { textFontIndex.intValue = index })
            }
        }
        Box(modifier = itemModifier.pointerInput(Unit, tapHandler), contentAlignment = Alignment.Center) {
            // Indexes four parallel lists with the same index, so they must keep equal sizes; an
            // index past the end of any of them throws.
            Text(text = FONT_NAMES[index], color = if (isSelected) (MaterialTheme.colorScheme.onPrimaryContainer) else (MaterialTheme.colorScheme.onSurfaceVariant), fontSize = 14.sp, fontStyle = FONT_STYLES[index], fontWeight = FONT_WEIGHTS[index], fontFamily = FONT_FAMILIES[index])
        }
    }
}
