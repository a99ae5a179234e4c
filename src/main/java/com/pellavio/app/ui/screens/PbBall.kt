/*
 * Mutable ball state with zero velocity and radius 9 by default; the anchor starts at the
 * constructor position.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.geometry.Offset

import kotlin.collections.ArrayDeque

/** Ein Pinball. */
internal class PbBall(
    var x: Float,
    var y: Float,
    var vx: Float = 0f,
    var vy: Float = 0f,
    val r: Float = 9f,
    var launched: Boolean = false,
) {
    var captured = false
    var guiding = false
    var stuckFrames = 0
    val trail: ArrayDeque<Offset> = ArrayDeque()
    var anchorX = x
    var anchorY = y
}
