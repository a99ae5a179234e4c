/*
 * Holds the pinball game state in mutable fields, together with the fixed table layout: flippers,
 * bumpers, orbs, hearts, laser position, slings and pocket at set coordinates.
 */
package com.pellavio.app.ui.screens

/** Spielzustand + Tischdaten. */
internal class PbGs {
    var score = 0
    var highScore = 0
    var lives = 3
    var ball = 3
    var mult = 1
    var plungerPower = 0f
    var laserCharge = 0f
    var laserRing = 0f
    var relaunching = false
    var relaunchTimer = 0
    var heartRespawnTimer = 0
    var nudgeCd = 0
    var message = ""
    var msgTimer = 0
    var shake = 0f
    var surge = 0f
    var frame = 0
    var running = true
    var gameOver = false
    val balls = mutableListOf<PbBall>()
    val particles = mutableListOf<PbParticle>()
    var playHit = false
    var playGameOver = false
    var playNewBall = false

    /**
     * flipL and flipR mirror about x = 210 (119 + 301 = 420), as do the bumper, orb and heart
     * pairs.
     */
    val flipL = PbFlipper(119f, 640f, 1, len = 66f, restAng = 0.45f, sweep = 0.95f)
    val flipR = PbFlipper(301f, 640f, -1, len = 66f, restAng = 0.45f, sweep = 0.95f)
    /**
     * A third, shorter flipper higher up on the left; with these values it swings from 0.85 to
     * -0.60 rad.
     */
    val flipL2 = PbFlipper(42f, 305f, 1, len = 50f, restAng = 0.85f, sweep = 1.45f)
    /**
     * Score falls with size: the radius-32 top bumper gives 5000, and the radius-18 side bumpers
     * give 700.
     */
    val bumpers = listOf(
        PbBumper(210f, 150f, 32f, 5000, true),
        PbBumper(126.00001f, 188f, 28f, 3000, true),
        PbBumper(294f, 188f, 28f, 3000, true),
        PbBumper(71.4f, 252f, 18f, 700, false),
        PbBumper(348.6f, 252f, 18f, 700, false),
    )

    val orbs = listOf(PbOrb(84f, 420f, 15f), PbOrb(336f, 420f, 15f))
    val hearts = listOf(
        PbHeart(109.2f, 372f, 16f),
        PbHeart(310.80002f, 372f, 16f),
        PbHeart(210f, 322f, 18f),
    )
    val laserX = 210f; val laserY = 470f; val laserR = 22f
    val slings = listOf(
        PbSling(80f, 515f, 98f, 575f, 140f, 535f, +1),
        PbSling(328f, 515f, 310f, 575f, 268f, 535f, -1),
    )
    val pocket = PbPocket(318f, 428f, 22f)
}
