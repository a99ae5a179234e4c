/*
 * Shows the palette as a four-column grid of rounded 48 dp swatches, where tapping a swatch passes
 * its color to onColorSelected. The grid keeps no selection state: currentColor is only compared
 * with each swatch to pick its border.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun BackgroundColorPickerDialogContent(
    currentColor: Color,
    palette: List<Color>,
    onColorSelected: (Color) -> Unit,
) {
    // The 400 dp cap makes a long palette scroll inside the dialog. With 48 dp swatches and 8 dp
    // gaps, seven rows take 384 dp, while eight would need 440 dp, so 28 swatches show before
    // scrolling.
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.heightIn(max = 400.dp),
    ) {
        // Colors are compared with exact equality, so a currentColor missing from the palette
        // highlights no swatch, and each duplicate of it is highlighted.
        items(palette) { color: Color ->
            Surface(
                modifier = Modifier
                    .size(48.dp)
                    .clickable { onColorSelected(color) },
                shape = RoundedCornerShape(8.dp),
                color = color,
                // The selected swatch gets a thicker border in the primary color.
                border = BorderStroke(
                    if (color == currentColor) 2.dp else 0.5.dp,
                    if (color == currentColor) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outline
                    },
                ),
                content = {},
            )
        }
    }
}
