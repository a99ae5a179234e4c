package com.pellavio.app.ui.screens

/**
 * State of one ball and the moving glass, in canvas pixels. Ball position ([bx], [by]) and velocity
 * ([bvx], [bvy]) are per physics step; the glass is centred on ([glassCx], [glassCy]) and moves
 * right while [glassDirRight] is true. [justBounced] is true after a step with a collision,
 * [timeInGlassMs] counts how long the ball has stayed in the glass without a break. The default
 * instance is not [initialized]: no ball has been spawned yet.
 */
data class TndPhysics(
    val bx: Float = 0f,
    val by: Float = 0f,
    val bvx: Float = 0f,
    val bvy: Float = 0f,
    val glassCx: Float = 0f,
    val glassCy: Float = 0f,
    val glassDirRight: Boolean = true,
    val ballState: TndBallState = TndBallState.PLAYING,
    val justBounced: Boolean = false,
    val score: Int = 0,
    val initialized: Boolean = false,
    val timeInGlassMs: Long = 0L
)
