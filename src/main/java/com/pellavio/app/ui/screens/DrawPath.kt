/*
 * Holds one drawn path as its offset points, a color and a stroke width.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class DrawPath(
    val points: List<Offset>,
    val color: Color,
    val strokeWidth: Float,
)
