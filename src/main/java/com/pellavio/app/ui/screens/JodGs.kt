package com.pellavio.app.ui.screens

internal class JodGs(val canvasW: Float, val canvasH: Float) {
    // score
    var score = 0; var highScore = 0
    var gameOver = false
    // player world position
    var playerWorldX: Float
    var playerWorldY: Float
    var velY = 0f
    var velX = 0f
    var facingRight = true
    // camera scroll offset
    var cameraY = 0f
    // current level
    var level = 1
    var frameCount = 0L
    /**
     * Sizes and speeds scale with canvas width against a 420 baseline, never below 1. An 840-wide
     * canvas gives 2, so playerW is 94.76.
     */
    val scale = (canvasW / 420f).coerceAtLeast(1f)
    val playerW   = 47.38f * scale
    val playerH   = 55.62f * scale
    val platH     = 20f * scale
    val itemSz    = 22f * scale
    /**
     * Y grows downward, so gravity is positive and jump and jetpack velocities are negative.
     */
    val gravity   = 0.7f * scale
    val jumpGrass = -20f * scale
    /**
     * Before scaling, jump strength rises grass -20, wood -21, stone -23, metal -27.
     */
    val jumpStone = -23f * scale
    val jumpMetal = -27f * scale
    val jumpWood  = -21f * scale
    val jetpackVel = -18f * scale
    val maxVelX   = 7f * scale
    val tiltSens  = 2.4f * scale

    // player starts horizontally centred, standing at 62% of the canvas height
    init {
        // This needs playerW and playerH initialised above. Kotlin runs initialisers in
        // declaration order, so moving this block earlier would read zero.
        playerWorldX = canvasW / 2f - playerW / 2f
        playerWorldY = canvasH * 0.62f - playerH
    }

    // platforms in world space
    val platforms = mutableListOf<JodPlat>()
    var nextId = 0
    // items in world space
    val items = mutableListOf<JodItem>()
    // enemies in world space
    val enemies = mutableListOf<JodEnemy>()
    val popups = mutableListOf<JodPopup>()
    val passedIds = mutableSetOf<Int>()
    var lastLandedPlatId = -1
    // enemy spawn counter
    var enemySpawnCount = 0
    // one-shot level-event flags
    var heartSpawnedL2 = false; var heartSpawnedL2b = false; var heartSpawnedL5 = false; var shieldSpawnedL4 = false; var shieldSpawnedL5a = false; var shieldSpawnedL5b = false; var shieldSpawnedL5c = false; var shieldSpawnedL3 = false; var monsterSpawnedL2 = false; var shieldSpawnedL7 = false
    // L6 extra platform flags
    var extraPlatL6a = false; var extraPlatL6b = false; var extraPlatL6c = false
    var holeAvailable = false
    var consecutiveWoodCount = 0  // counts back-to-back wood landings
    // forces the next enemy spawn to route to the opposite side
    var forceNextEnemyOpposite = false
    var missedPlatformCount = 0
    // twist level-events
    var wormholeSpawned = false; var wormholeTriggered = false
    var wormhole2Spawned = false
    var bubbleSpawnedL4 = false; var bubbleSpawnedL6 = false
    var isJetpack = false

    // survival / lives
    var extraLives = 0
    var jetpackMs = 0L
    var shieldMs = 0L
    var bubbleMs = 0L
    var continuousPlay = 0

    var fallPeakWorldY = 0f
    var rescueCooldownMs = 0L

    // counts consecutive same-platform landings
    var sameplatLandCount = 0

    var prevVelY = 0f
    var isFallingSound = false
    var isBubble       = false

    // one-shot sound flags
    var playSpring        = false   // spring bounce
    var playJumpNormal    = false   // normal jump
    var playJumpMetal     = false   // metal jump
    var playItemSkill     = false
    var playItemShield    = false
    var playItemBubble    = false   // bubble collected
    var playWormhole      = false

    var levelAnnounceMs = 0L
}
