/*
 * Overlay geometry: centre, half width and height, rotation and scale, keyed by id.
 */
package com.pellavio.app.ui.screens

data class OverlayInfo(
    val id: String,
    val cx: Float, val cy: Float,   // Mittelpunkt
    val halfW: Float, val halfH: Float,  // Halbe Breite/Höhe
    val rotation: Float,
    val scale: Float
)
