/*
 * Flipper rotating about (px, py); tipX and tipY put the tip len along the current angle ang.
 */
package com.pellavio.app.ui.screens

import kotlin.math.cos
import kotlin.math.sin

internal class PbFlipper(
    val px: Float, val py: Float,
    val side: Int,                // +1 linker, -1 rechter Paddel-Typ
    val len: Float = 70f,
    restAng: Float = 0.42f,
    sweep: Float = 0.9f,
) {
    var active = false
    var vel = 0f
    val w = 13f
    val rest = if (side > 0) restAng else (Math.PI.toFloat() - restAng)
    /**
     * With the defaults, side +1 swings from 0.42 to -0.48 rad; any other side mirrors this to pi
     * - 0.42 + 0.9.
     */
    val up = if (side > 0) (restAng - sweep) else (Math.PI.toFloat() - restAng + sweep)
    var ang = rest
    var prevAng = rest
    fun tipX() = px + cos(ang) * len
    fun tipY() = py + sin(ang) * len
}
