/*
 * Renders one font choice in a lazy list as a rounded chip whose label is drawn in that font's
 * family, weight and style. The chip counts as selected when i equals
 * sparkAddEditorScreenLambda151(spTextFontIndex), which switches its colours and border, and taps
 * go to a FontPickHandler built on the same index state.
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
 * spTextFontIndex is the shared selection, read here and handed to the tap handler.
 */
class FontPickerItemContent(
    private val spTextFontIndex: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { val selected = i == sparkAddEditorScreenLambda151(spTextFontIndex)
        val bg = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        // Keyed on i, so the handler is rebuilt only when the item index changes.
        val handleFontPick = remember(i) { FontPickHandler(i, spTextFontIndex) }
        // Unselected chips get a 0dp border, so only the selected chip shows an outline.
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(if (selected) 2.dp else 0.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .pointerInput(Unit, handleFontPick)
            .let { mod ->
                val name = FONT_NAMES[i]
                // FONT_NAMES, FONT_FAMILIES, FONT_WEIGHTS and FONT_STYLES are read as parallel
                // lists, so each needs an entry at i.
                val family = FONT_FAMILIES[i]
                val weight = FONT_WEIGHTS[i]
                val fontStyle = FONT_STYLES[i]
                // When sparkAddEditorScreenLambda151 returns 2 and i is 2, the chip gets the
                // primaryContainer background, a 2dp border and onPrimaryContainer text.
                val textColor = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                Box(modifier = mod, contentAlignment = Alignment.Center) {
                    Text(
                        text = name,
                        color = textColor,
                        fontSize = 14.sp,
                        fontStyle = fontStyle,
                        fontWeight = weight,
                        fontFamily = family,
                    )
                }
            }
    }
}
