/*
 * Draws a 40 dp rounded swatch filled with the current bar colour, with a theme-coloured 1 dp
 * outline. Tapping it only sets the caller's picker flag to true, and this code never sets that
 * flag back to false.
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
 * The flag is the caller's shared state, and this swatch only writes true to it.
 */
@Composable
internal fun BarColorButtonContent(
    barColor: Color,
    showBarColorPicker: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier
            .size(40.dp)
            .clickable { showBarColorPicker.value = true },
        shape = RoundedCornerShape(8.dp),
        color = barColor,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {}
}
