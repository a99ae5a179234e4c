/*
 * Bumper position, size and score, with a mutable flash level and hit count.
 */
package com.pellavio.app.ui.screens

internal class PbBumper(val x: Float, val y: Float, val r: Float, val score: Int, val big: Boolean) {
    var flash = 0f
    var hits = 0
}
