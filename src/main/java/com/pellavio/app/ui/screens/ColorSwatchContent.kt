/*
 * Draws one circular, tappable swatch per color in a lazy row, sharing a single brush color state
 * across all items. Each item reads that state to decide whether it gets a border, and a tap
 * writes its own color into it. The state change then triggers recomposition, which moves the
 * border to the tapped swatch.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Item content for the brush color swatch row; the selected color gets a border.
 */
private class ColorSwatchContent(
    private val items: List<Color>,
    private val brushColor: MutableState<Color>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val color = items[index]
        // This compares Color values rather than positions, so if the list holds the same color
        // twice, both swatches show as selected.
        val isSelected = color == brushColor.value
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(color)
                .then(if (isSelected) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                .pointerInput(Unit) { detectTapGestures { brushColor.value = color } },
        )
    }
}
