/*
 * Draws a 40 dp square swatch with 8 dp rounded corners, filled with the accent colour and
 * outlined in the theme's outline colour. Tapping it sets the caller's picker flag to true, and
 * any reaction to that flag is left to whoever holds it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AccentColorSwatch(
    accentColor: Color,
    showAccentColorPicker: MutableState<Boolean>,
) {
    // This composable only ever sets the flag to true and never sets it back to false. The centred
    // inner box is empty, so only the fill and the border show.
    Surface(
        Modifier
            .size(40.dp)
            .clickable { showAccentColorPicker.value = true },
        RoundedCornerShape(8.dp),
        accentColor,
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outline,
        ),
) {
        Box(
            Modifier.fillMaxSize(),
            Alignment.Center,
            content = { Box {}
            },
        )
    } // Surface
}
