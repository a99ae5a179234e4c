/*
 * Immutable per-particle values: position as fractions, plus start progress, scale, rotation and
 * size.
 */
package com.pellavio.app.ui.screens

internal data class KissParticle(
    val xFraction: Float,
    val yFraction: Float,
    val startProgress: Float,
    val maxScale: Float,
    val rotationDeg: Float,
    val size: Float
)
