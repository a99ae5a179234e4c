/*
 * Heart target with position, radius, a hit value and an alive flag.
 */
package com.pellavio.app.ui.screens

internal class PbHeart(val x: Float, val y: Float, val r: Float) {
    var hit = 0f
    var alive = true
}
