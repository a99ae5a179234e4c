/*
 * Paints a box that fills its parent with a linear gradient from focusBorderColor to
 * focusBorderColor2, and holds no content.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

@Composable
fun FocusBorderGradientBox(
    focusBorderColor: Color,
    focusBorderColor2: Color,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        focusBorderColor,
                        focusBorderColor2,
                    )
                )
            )
    )
}
