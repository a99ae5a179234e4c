/*
 * Draws a faint, rounded light-gray fill that covers the parent minus a 2 dp inset, but only for
 * very bright colors; any other color composes nothing.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

@Composable
internal fun ColorOutlineBox(
    color: Color
) {
    // Luminance runs from 0 to 1. White, at 1.0, passes this check, while a mid gray near 0.2
    // skips the Box entirely.
    if (color.luminance() > 0.95f) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(2.dp)
                .background(
                    Color.LightGray.copy(alpha = 0.1f),
                    RoundedCornerShape(10.dp)
                )
        )
    }
}
