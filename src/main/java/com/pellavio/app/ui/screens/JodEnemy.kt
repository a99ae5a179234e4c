/*
 * Enemy state: mutable worldX and velX, fixed worldY and size, plus the X bounds of its platform.
 */
package com.pellavio.app.ui.screens

internal data class JodEnemy(
    val id: Int,
    val platId: Int,
    var worldX: Float,
    val worldY: Float,
    var velX: Float,
    val platMinX: Float,
    val platMaxX: Float,
    val w: Float,
    val h: Float
)
