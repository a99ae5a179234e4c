package com.pellavio.app.ui.screens

/**
 * One platform of a level, a line segment of [width] pixels centred on ([cx], [cy]) and turned by
 * [angleDeg] around that centre. [isP2] marks the platforms of player 2 (drawn pink); the others
 * belong to player 1 (turquoise).
 */
data class TndPlatform(
    val cx: Float,
    val cy: Float,
    val width: Float,
    val angleDeg: Float,
    val isP2: Boolean
)
