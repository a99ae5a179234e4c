/*
 * Stores a stroke as a flat float list, an ARGB color held as Long, and a width.
 */
package com.pellavio.app.ui.screens

data class DrawStroke(
    val points: List<Float>,
    val colorArgb: Long = 0xFF000000,
    val width: Float = 10f,
)
