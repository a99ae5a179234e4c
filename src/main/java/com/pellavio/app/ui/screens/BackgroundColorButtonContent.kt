/*
 * Draws a 40 dp rounded swatch filled with the current background colour. Tapping it only sets the
 * caller's picker flag to true, and nothing here sets the flag back to false.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The caller owns the flag, and this swatch writes to it directly on tap instead of calling back.
 */
@Composable
internal fun BackgroundColorButtonContent(
    backgroundColor: Color,
    showBackgroundColorPicker: MutableState<Boolean>,
) {
    // The content lambda is empty because the Surface itself is the swatch, and the 1 dp theme
    // outline gives it an edge whatever its fill.
    Surface(
        modifier = Modifier
            .size(40.dp)
            .clickable { showBackgroundColorPicker.value = true },
        shape = RoundedCornerShape(8.dp),
        color = backgroundColor,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {}
}
