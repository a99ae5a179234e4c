/*
 * Immutable record of seven floats, visible only inside this file.
 */
package com.pellavio.app.ui.screens

private data class Snowflake(
    val startX: Float,
    val fallDuration: Float,
    val phaseOffset: Float,
    val wobbleAmplitude: Float,
    val wobblePhase: Float,
    val size: Float,
    val opacity: Float,
)
