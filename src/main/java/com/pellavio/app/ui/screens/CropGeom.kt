package com.pellavio.app.ui.screens

/** Geometry for the crop overlay: displayed image rectangle, frame half-size and frame center. */
private class CropGeom(
    val displayX: Float,
    val displayY: Float,
    val displayW: Float,
    val displayH: Float,
    val frameHalfW: Float,
    val frameHalfH: Float,
    val centerX: Float,
    val centerY: Float,
)
