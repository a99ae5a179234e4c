/*
 * Draws one tappable circular color swatch for a lazy list, taking its color from items by index.
 * Tapping it writes that color into the shared textDialogColor. The swatch whose color equals the
 * current value gets a primary-colored ring.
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

class ColorSwatchItem(
    private val items: List<Color>,
    private val textDialogColor: MutableState<Color>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // This throws if index is outside items.
        val color = items[index]
        // Selection is by color equality, so duplicate colors in items all show as selected.
        val isSelected = color == textDialogColor.value
        val baseModifier = Modifier.size(30.dp).clip(CircleShape).background(color)
        val finalModifier = if (isSelected) baseModifier.border(3.dp, MaterialTheme.colorScheme.primary, CircleShape) else baseModifier
        Box(modifier = finalModifier.pointerInput(Unit) { detectTapGestures { textDialogColor.value = color } })
    }
}
