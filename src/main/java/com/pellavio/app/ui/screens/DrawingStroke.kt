/*
 * Pairs a Compose path with an android.graphics.Path that is kept alongside it, plus the color and
 * stroke width.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

internal data class DrawingStroke(
    val path: Path,
    val androidPath: android.graphics.Path,
    val color: Color,
    val strokeWidth: Float,
)
