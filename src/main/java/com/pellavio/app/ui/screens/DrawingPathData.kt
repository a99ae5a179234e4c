/*
 * Holds a path as a list of offset points, its color and its stroke width in pixels.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class DrawingPathData(
    val points: List<Offset>,
    val color: Color,
    val strokeWidthPx: Float,
)
