/*
 * File-private immutable record of seven floats, compared field by field.
 */
package com.pellavio.app.ui.screens

private data class SporeParticle(
    val startX: Float,
    val startY: Float,
    val driftX: Float,
    val riseSpeed: Float,
    val size: Float,
    val opacity: Float,
    val phaseOffset: Float,
)
