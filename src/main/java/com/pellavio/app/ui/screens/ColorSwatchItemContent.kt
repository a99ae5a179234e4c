/*
 * Renders one 30dp circular colour swatch in a lazy list and outlines it when it equals the colour
 * sparkAddEditorScreenLambda148 derives from spTextColor, while taps go to a ColorPickHandler
 * holding the same state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * spTextColor is shared state, read for the outline check and passed to each swatch's handler.
 */
class ColorSwatchItemContent(
    private val spItems: List<Color>,
    private val spTextColor: MutableState<Color>,
) {
    /**
     * i must be a valid index into spItems, or the lookup throws before anything is drawn.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { val c = spItems[i]
        // remember(c) keeps one handler object per colour across recompositions.
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(c)
                .then(if (c == sparkAddEditorScreenLambda148(spTextColor)) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier)
                .pointerInput(Unit, remember(c) { ColorPickHandler(c, spTextColor) })
        )
    }
}
