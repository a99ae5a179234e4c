/*
 * Runs a tilt-controlled vertical jumping game in Compose, together with a menu, a game-over view
 * and two monthly leaderboards. startGame creates a JodGs from the measured canvas size and seeds
 * it with setup. A frame loop then calls step once per frame with the elapsed milliseconds and the
 * latest accelerometer x value, plays the tones that step flagged, and bumps a frame counter that
 * JodCanvas reads to redraw. In step, the player moves, landings, pickups and enemy contacts are
 * resolved, the camera scrolls, height points are added, and platforms are topped up through
 * addPlatform. When gameOver is set, the loop ends, the score is submitted, and the shared refresh
 * flow reloads the leaderboards.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.JodLeaderboardEntry
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlin.math.floor
import kotlin.random.Random

/** Letzter Neigungswert des Beschleunigungssensors (x-Achse). */
internal class JodSensor { @Volatile var ax = 0f }

/** Plattformarten; sie bestimmen die Sprungkraft (Holz bricht nach dem Absprung). */
internal enum class JodPlatType { GRASS, WOOD, STONE, METAL }

/**
 * worldX is a var so that moving platforms can shift each step. Only addPlatform sets a non-zero
 * velX.
 */
internal data class JodPlat(
    val id: Int,
    var worldX: Float,
    val worldY: Float,
    val w: Float,
    val type: JodPlatType,
    var velX: Float = 0f,
)

/** Kurz eingeblendeter Text (z. B. "+50") an einer Weltposition. */
internal data class JodPopup(val text: String, val worldX: Float, var worldY: Float, var ageMs: Long = 0L)

/**
 * MENU is shown before the first round, PLAYING while the frame loop runs, and GAME_OVER after it
 * ends.
 */
private enum class JodPhase { MENU, PLAYING, GAME_OVER }

// ── Spiellogik ───────────────────────────────────────────────────────────────

private fun JodGs.addPlatform(worldY: Float) {
    // Each branch is checked top-down with its own random draw. At level 3 this gives STONE 25%,
    // WOOD 0.75 × 0.3 = 22.5% and GRASS 52.5%. At level 1 every platform is GRASS.
    val type = when {
        level >= 5 && Random.nextFloat() < 0.15f -> JodPlatType.METAL
        level >= 3 && Random.nextFloat() < 0.25f -> JodPlatType.STONE
        level >= 2 && Random.nextFloat() < 0.3f -> JodPlatType.WOOD
        else -> JodPlatType.GRASS
    }
    // Width starts at 90 and shrinks 5 per level, with a floor of 60, before scaling: level 1
    // gives 85, and level 6 and above give 60.
    val w = (90f - level * 5f).coerceAtLeast(60f) * scale
    // worldX is drawn from [0, canvasW - w), so the platform starts fully inside the canvas. From
    // level 4, 20% of platforms move at ±2·scale per frame unit. nextId is shared by platforms,
    // items and enemies.
    val plat = JodPlat(nextId++, Random.nextFloat() * (canvasW - w), worldY, w, type,
        if (level >= 4 && Random.nextFloat() < 0.2f) (if (Random.nextBoolean()) 2f else -2f) * scale else 0f)
    platforms += plat
    // A single draw r picks the item through cumulative thresholds: SPRING for r < 0.04 at any
    // level, JETPACK for the next 0.015 from level 2, and so on. At level 1, any r ≥ 0.04 ends at
    // null.
    val r = Random.nextFloat()
    val itemType = when {
        r < 0.04f -> JodItemType.SPRING
        r < 0.055f && level >= 2 -> JodItemType.JETPACK
        r < 0.07f && level >= 3 -> JodItemType.SHIELD
        r < 0.075f && level >= 2 -> JodItemType.HEART
        r < 0.085f && level >= 4 -> JodItemType.BUBBLE
        r < 0.09f && level >= 5 && !wormholeSpawned -> JodItemType.WORMHOLE
        else -> null
    }
    if (itemType != null) {
        // wormholeSpawned limits the wormhole to one per game state.
        if (itemType == JodItemType.WORMHOLE) wormholeSpawned = true
        // Only JETPACK, SHIELD and BUBBLE are timed; the other items act once.
        val dur = when (itemType) { JodItemType.JETPACK -> 2500L; JodItemType.SHIELD -> 8000L; JodItemType.BUBBLE -> 4000L; else -> 0L }
        // The item is centred horizontally on the platform and sits on its top surface.
        items += JodItem(nextId++, plat.worldX + w / 2 - itemSz / 2, worldY - itemSz, itemType, durationMs = dur)
    } else if (level >= 2 && plat.velX == 0f && Random.nextFloat() < 0.03f * level) {
        // Enemies appear only on platforms that carry no item and do not move, from level 2, with
        // a chance of 3% per level (6% at level 2). The enemy patrols between the platform's two
        // edges.
        enemySpawnCount++
        enemies += JodEnemy(nextId++, plat.id, plat.worldX, worldY - 30f * scale, 1.5f * scale, plat.worldX, plat.worldX + w, 30f * scale, 30f * scale)
    }
}

/** Erste Plattformen: eine unter der Figur, der Rest bis über den oberen Rand. */
private fun JodGs.setup() {
    // The start platform is 40·scale wider than the player and centred under it, with its top
    // level with the player's feet.
    platforms += JodPlat(nextId++, playerWorldX - 20f * scale, playerWorldY + playerH, playerW + 40f * scale, JodPlatType.GRASS)
    // Further platforms are placed every 90·scale upward until y reaches -canvasH.
    var y = playerWorldY + playerH - 90f * scale
    while (y > -canvasH) { addPlatform(y); y -= 90f * scale }
}

/** Ein Simulationsschritt; [dtMs] Millisekunden, [tilt] Sensorwert der x-Achse. */
private fun JodGs.step(dtMs: Long, tilt: Float) {
    // Once gameOver is set, the state stops changing; the frame loop also ends on this flag.
    if (gameOver) return
    frameCount++
    val f = dtMs / 16.67f
    // The tilt is negated, scaled by tiltSens, and clamped to ±maxVelX.
    velX = (-tilt * tiltSens).coerceIn(-maxVelX, maxVelX)
    // When velX is exactly 0, the previous facing is kept.
    if (velX != 0f) facingRight = velX > 0
    playerWorldX += velX * f
    // Leaving past one edge puts the player just outside the other edge, so the player wraps
    // around.
    if (playerWorldX > canvasW) playerWorldX = -playerW
    if (playerWorldX < -playerW) playerWorldX = canvasW
    // prevVelY is kept so that the fall-start test below can compare the old and new vertical
    // speed.
    prevVelY = velY
    // The flags are latched before the timers count down. With jetpackMs = 10 and dtMs = 16, this
    // step still flies, and the next one does not.
    isJetpack = jetpackMs > 0
    isBubble = bubbleMs > 0
    // The jetpack overrides the bubble, and gravity applies only when neither is active. Positive
    // velY means falling.
    velY = when {
        isJetpack -> jetpackVel
        isBubble -> -6f * scale
        else -> velY + gravity * f
    }
    // The timers are clamped at 0, which the exact == 0L checks on rescueCooldownMs rely on.
    jetpackMs = (jetpackMs - dtMs).coerceAtLeast(0); shieldMs = (shieldMs - dtMs).coerceAtLeast(0)
    bubbleMs = (bubbleMs - dtMs).coerceAtLeast(0); rescueCooldownMs = (rescueCooldownMs - dtMs).coerceAtLeast(0)
    levelAnnounceMs = (levelAnnounceMs - dtMs).coerceAtLeast(0)
    // The bottom before the move makes the landing test a swept check, so fast falls cannot skip
    // through a platform.
    val oldBottom = playerWorldY + playerH
    playerWorldY += velY * f
    val bottom = playerWorldY + playerH
    // This is true only on the step where vertical motion turns from rising or still to falling.
    isFallingSound = velY > 0 && prevVelY <= 0
    // This keeps the smallest y reached while falling; each landing resets it.
    if (velY > 0) fallPeakWorldY = minOf(fallPeakWorldY, playerWorldY)
    // Landen: nur im Fall, wenn die Unterkante die Oberkante der Plattform kreuzt.
    if (velY > 0) {
        // Only the first match in list order counts. A bottom that ends exactly on the top edge
        // also lands.
        platforms.firstOrNull { p ->
            oldBottom <= p.worldY && bottom >= p.worldY && playerWorldX + playerW > p.worldX && playerWorldX < p.worldX + p.w
        }?.let { p ->
            playerWorldY = p.worldY - playerH
            // The jump strength depends on the platform type.
            velY = when (p.type) { JodPlatType.GRASS -> jumpGrass; JodPlatType.WOOD -> jumpWood; JodPlatType.STONE -> jumpStone; JodPlatType.METAL -> jumpMetal }
            // The sound flags set here are read and cleared by playJodSounds after the step.
            if (p.type == JodPlatType.METAL) playJumpMetal = true else playJumpNormal = true
            // This counts repeated landings on the same platform and drops back to 0 on a
            // different one.
            sameplatLandCount = if (p.id == lastLandedPlatId) sameplatLandCount + 1 else 0
            // Wood breaks after one bounce, and consecutiveWoodCount counts wood landings in a
            // row.
            if (p.type == JodPlatType.WOOD) { consecutiveWoodCount++; platforms.remove(p) } else consecutiveWoodCount = 0
            // passedIds.add is false for an id seen before, so each platform scores at most one
            // point.
            if (passedIds.add(p.id) && p.id != lastLandedPlatId) score += 1
            lastLandedPlatId = p.id
            fallPeakWorldY = playerWorldY
        }
    }
    // Moving platforms reverse after they cross either canvas edge, so they can overshoot by one
    // step's movement.
    platforms.forEach { p ->
        if (p.velX != 0f) { p.worldX += p.velX * f; if (p.worldX < 0 || p.worldX + p.w > canvasW) p.velX = -p.velX }
    }
    // Gegenstände
    items.filter { !it.collected && playerWorldX + playerW > it.worldX && playerWorldX < it.worldX + itemSz && playerWorldY + playerH > it.worldY && playerWorldY < it.worldY + itemSz }
        .forEach { item ->
            item.collected = true
            // filter built a separate list, so clearing items in the wormhole branch does not
            // disturb this loop.
            when (item.type) {
                // A spring launches the player at 1.6 times the metal jump.
                JodItemType.SPRING -> { velY = jumpMetal * 1.6f; playSpring = true }
                JodItemType.JETPACK -> { jetpackMs = item.durationMs; playItemSkill = true }
                JodItemType.SHIELD -> { shieldMs = item.durationMs; playItemShield = true }
                JodItemType.HEART -> { extraLives++; playItemSkill = true }
                JodItemType.BUBBLE -> { bubbleMs = item.durationMs; playItemBubble = true }
                JodItemType.WORMHOLE -> {
                    // Das Wurmloch versetzt drei Bildschirmhöhen nach oben.
                    wormholeTriggered = true; playWormhole = true
                    // The player and the camera shift by the same amount, so the player keeps the
                    // same position on screen.
                    playerWorldY -= canvasH * 3; cameraY -= canvasH * 3; velY = jumpGrass
                    // Everything is cleared and rebuilt: one grass platform with its top 40·scale
                    // below the feet, then platforms up to one screen above the camera.
                    platforms.clear(); items.clear(); enemies.clear()
                    platforms += JodPlat(nextId++, playerWorldX - 20f * scale, playerWorldY + playerH + 40f * scale, playerW + 40f * scale, JodPlatType.GRASS)
                    var y = playerWorldY + playerH - 50f * scale
                    while (y > cameraY - canvasH) { addPlatform(y); y -= 90f * scale }
                    // The wormhole gives a fixed bonus of 300 points.
                    score += 300
                }
            }
            // The label comes from the enum name, for example JETPACK becomes "Jetpack".
            popups += JodPopup(item.type.name.lowercase().replaceFirstChar { it.uppercase() }, item.worldX, item.worldY)
        }
    // Gegner
    val hit = mutableListOf<JodEnemy>()
    enemies.forEach { e ->
        e.worldX += e.velX * f
        // Enemies reverse at their own platform's edges.
        if (e.worldX < e.platMinX || e.worldX + e.w > e.platMaxX) e.velX = -e.velX
        if (playerWorldX + playerW > e.worldX && playerWorldX < e.worldX + e.w && playerWorldY + playerH > e.worldY && playerWorldY < e.worldY + e.h) {
            // The player wins the contact when shielded, in a bubble, on a jetpack, or stomping. A
            // stomp means falling with the old bottom at or above the enemy's middle: for worldY
            // 100 and h 30, oldBottom ≤ 115.
            if (shieldMs > 0 || isBubble || isJetpack || (velY > 0 && oldBottom <= e.worldY + e.h / 2)) {
                hit += e; score += 50; popups += JodPopup("+50", e.worldX, e.worldY)
                // The bounce off an enemy happens only while falling.
                if (velY > 0) velY = jumpStone
            } else if (rescueCooldownMs == 0L) {
                // An unprotected hit costs a life and starts 1.5 s of cooldown, or ends the game;
                // contacts during the cooldown are ignored.
                hit += e
                if (extraLives > 0) { extraLives--; rescueCooldownMs = 1500 } else gameOver = true
            }
        }
    }
    // Enemies are removed after the loop instead of while iterating over them.
    enemies.removeAll(hit)
    // Kamera folgt nach oben; Höhe zählt als Punkte.
    val anchor = cameraY + canvasH * 0.4f
    // The camera keeps the player no higher than 40% of the canvas height from the top.
    if (playerWorldY < anchor) {
        val d = anchor - playerWorldY
        val unit = 10f * scale
        // One point is given per 10·scale of new camera height. With scale 1, moving from -95 to
        // -112 gives floor(11.2) - floor(9.5) = 2.
        val before = floor(-cameraY / unit)
        cameraY -= d
        score += (floor(-cameraY / unit) - before).toInt().coerceAtLeast(0)
    }
    // The level rises one per 1000 points and is capped at 7; for example, 2500 points give level
    // 3.
    val newLevel = (1 + score / 1000).coerceAtMost(7)
    // A level change shows the level banner for 2000 ms.
    if (newLevel != level) { level = newLevel; levelAnnounceMs = 2000 }
    // If there are no platforms, generation starts from the bottom of the screen.
    var top = platforms.minOfOrNull { it.worldY } ?: (cameraY + canvasH)
    val gap = (90f + level * 8f) * scale
    // Platforms are added until the highest one is half a screen above the camera. Each gap is
    // 70–110% of (90 + 8·level)·scale; at level 1 that is about 69 to 108.
    while (top > cameraY - canvasH * 0.5f) { top -= gap * (0.7f + Random.nextFloat() * 0.4f); addPlatform(top) }
    // Anything more than 100·scale below the visible bottom is dropped, as are collected items.
    val limit = cameraY + canvasH + 100f * scale
    platforms.removeAll { it.worldY > limit }
    items.removeAll { it.worldY > limit || it.collected }
    enemies.removeAll { it.worldY > limit }
    // Popups drift upward and disappear after 900 ms.
    popups.forEach { it.ageMs += dtMs; it.worldY -= 0.5f * f }
    popups.removeAll { it.ageMs > 900 }
    // Absturz unter den Bildrand: ein Extra-Leben rettet mit einem Sprung von unten.
    if (playerWorldY > cameraY + canvasH) {
        // A rescue needs a spare life and a finished cooldown; otherwise falling off the bottom
        // ends the game.
        if (extraLives > 0 && rescueCooldownMs == 0L) {
            extraLives--; rescueCooldownMs = 1500
            // The player is placed with the feet on the bottom edge and launched at 1.3 times the
            // metal jump.
            playerWorldY = cameraY + canvasH - playerH; velY = jumpMetal * 1.3f
            missedPlatformCount = 0
        } else {
            gameOver = true
        }
    }
    // highScore starts from bestScore in startGame, so it spans all rounds on this screen.
    if (score > highScore) highScore = score
}

/**
 * The colours are fixed per type; the when has no else, so every new enum constant needs a branch.
 */
private fun jodPlatColor(t: JodPlatType) = when (t) {
    JodPlatType.GRASS -> Color(0xFF66BB6A); JodPlatType.WOOD -> Color(0xFF8D6E63)
    JodPlatType.STONE -> Color(0xFF9E9E9E); JodPlatType.METAL -> Color(0xFF90A4AE)
}

/**
 * Same mapping for item types; this when also has no else.
 */
private fun jodItemColor(t: JodItemType) = when (t) {
    JodItemType.SPRING -> Color(0xFFFFEB3B); JodItemType.JETPACK -> Color(0xFFFF7043); JodItemType.SHIELD -> Color(0xFF42A5F5)
    JodItemType.HEART -> Color(0xFFE91E63); JodItemType.BUBBLE -> Color(0xFF80DEEA); JodItemType.WORMHOLE -> Color(0xFF7E57C2)
}

// ── Screen ───────────────────────────────────────────────────────────────────

/**
 * "JUMP or Die": Solo-Springspiel, gesteuert durch Neigen des Geräts. Nach jeder Runde geht die
 * Punktzahl an den Server; darunter steht die Monatsrangliste. Mit [onPlaySolo] führt Zurück zu
 * den Einzelspieler-Spielen, sonst wird [onBack] aufgerufen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JumpOrDieScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit = {},
    onPlaySolo: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val phase = remember { mutableStateOf(JodPhase.MENU) }
    val gs = remember { mutableStateOf<JodGs?>(null) }
    val frame = remember { mutableIntStateOf(0) }
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    val lastScore = remember { mutableIntStateOf(0) }
    val bestScore = remember { mutableIntStateOf(0) }
    val jodCurrentMonth = remember { mutableStateOf<List<JodLeaderboardEntry>>(emptyList()) }
    val jodPrevMonth = remember { mutableStateOf<List<JodLeaderboardEntry>>(emptyList()) }
    // replay = 1 keeps the latest refresh signal for a collector that subscribes after the emit.
    val refresh = remember { MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1) }
    val sensor = remember { JodSensor() }
    // If constructing the ToneGenerator throws, tones is null and every sound call is skipped.
    val tones = remember { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 40) }.getOrNull() }

    LaunchedEffect(Unit) {
        // This first signal triggers the initial leaderboard load; collect then runs until the
        // effect is cancelled.
        refresh.tryEmit(Unit)
        refresh.collect(JodLeaderboardCollector(viewModel, jodCurrentMonth, jodPrevMonth))
    }

    DisposableEffect(Unit) {
        // On a device without an accelerometer nothing is registered, sensor.ax stays 0, and the
        // player moves only through other effects.
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val listener = JodSensorListener(sensor)
        sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
        onDispose {
            sm?.unregisterListener(listener)
            // The tone generator is released when the screen leaves the composition.
            tones?.release()
            // Wer den Screen verlässt, beendet die Serie ununterbrochener Runden.
            viewModel.viewModelScope.launch { runCatching { viewModel.updateJodContinuousPlay("reset") } }
        }
    }

    // startGame does nothing until the Box has been measured (width > 0), because setup needs the
    // canvas size.
    val startGame: () -> Unit = {
        val size = canvasSize.value
        if (size.width > 0f) {
            gs.value = JodGs(size.width, size.height).apply { highScore = bestScore.intValue; setup() }
            phase.value = JodPhase.PLAYING
            // Each started round increments the continuous-play counter on the server side of the
            // view model.
            viewModel.viewModelScope.launch { runCatching { viewModel.updateJodContinuousPlay("increment") } }
        }
    }

    // The effect restarts on every phase change, and only PLAYING runs the loop.
    LaunchedEffect(phase.value) {
        if (phase.value != JodPhase.PLAYING) return@LaunchedEffect
        val g = gs.value ?: return@LaunchedEffect
        // With last = 0, the first step uses a nominal 16 ms.
        var last = 0L
        while (!g.gameOver) {
            val now = withFrameMillis { it }
            // dt is clamped to 1..50 ms, so after a stall one step moves at most about three frame
            // units.
            g.step(if (last == 0L) 16L else (now - last).coerceIn(1L, 50L), sensor.ax)
            last = now
            playJodSounds(g, tones)
            // wormholeTriggered is cleared once and reported in a child coroutine.
            if (g.wormholeTriggered) { g.wormholeTriggered = false; launch { jodWormholeUsed(viewModel) } }
            // Incrementing the counter is what JodCanvas reads to redraw.
            frame.intValue++
        }
        lastScore.intValue = g.score
        bestScore.intValue = maxOf(bestScore.intValue, g.score)
        phase.value = JodPhase.GAME_OVER
        // Submitting in viewModelScope lets it complete even if the screen is left; the
        // leaderboards are reloaded afterwards.
        viewModel.viewModelScope.launch {
            submitJodScore(viewModel, g)
            refresh.emit(Unit)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = jumpOrDieTitle,
                navigationIcon = { IconButton(onClick = { onPlaySolo?.invoke() ?: onBack() }, content = jumpOrDieBackIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF101828))
            )
        },
        containerColor = Color(0xFF101828)
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).onSizeChanged { canvasSize.value = Size(it.width.toFloat(), it.height.toFloat()) }) {
            // During play only the canvas is shown; if gs is still null, the box stays empty.
            when (phase.value) {
                JodPhase.PLAYING -> gs.value?.let { g -> JodCanvas(g, frame.intValue) }
                else -> Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (phase.value == JodPhase.GAME_OVER) {
                        Text("Game Over", color = Color(0xFFFF5252), fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                        Text("Punkte: ${lastScore.intValue} • Bestwert: ${bestScore.intValue}", color = Color.White)
                    } else {
                        Text("Neige dein Handy, um zu steuern.", color = Color.White)
                    }
                    Button(onClick = startGame, modifier = Modifier.padding(vertical = 12.dp)) {
                        Text(if (phase.value == JodPhase.GAME_OVER) "Nochmal" else "Start")
                    }
                    // The current month takes weight 1; the previous month takes 0.6 and appears
                    // only when it has entries.
                    JodRanking("Rangliste dieses Monats", jodCurrentMonth.value, Modifier.weight(1f))
                    if (jodPrevMonth.value.isNotEmpty()) JodRanking("Vormonat", jodPrevMonth.value, Modifier.weight(0.6f))
                }
            }
        }
    }
}

@Composable
private fun JodRanking(title: String, list: List<JodLeaderboardEntry>, modifier: Modifier) {
    Column(modifier.fillMaxWidth()) {
        Text(title, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 6.dp))
        if (list.isEmpty()) Text("Noch keine Einträge", color = Color.White.copy(alpha = 0.6f))
        // The LazyColumn is still added below the placeholder when the list is empty.
        LazyColumn {
            // The key includes the index i, so entries with the same rank and user still get
            // distinct keys.
            items(
                list.size,
                key = JodRankingKeyLambda({ i, e -> "${e.rank}_${e.userId ?: e.username}_$i" }, list),
                contentType = JodRankingTypeLambda(list),
                itemContent = { with(JodRankingItemLambda(list)) { invoke(it) } }
            )
        }
    }
}

@Composable
internal fun JodRankingRow(entry: JodLeaderboardEntry) {
    // The rank column is fixed at 40 dp, the name takes the remaining width, and the score sits at
    // the end.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${entry.rank}.", color = Color(0xFFFFD54F), fontWeight = FontWeight.Bold, modifier = Modifier.width(40.dp))
        Text(entry.username, color = Color.White, modifier = Modifier.weight(1f))
        Text("${entry.score}", color = Color.White, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun JodCanvas(g: JodGs, frame: Int) {
    Box(Modifier.fillMaxSize().background(Color(0xFF0D1B2A))) {
        Canvas(Modifier.fillMaxSize()) {
            // Reading frame inside the draw block ties drawing to the counter that the loop bumps
            // after every step.
            frame // bei jedem Schritt neu zeichnen
            // World y becomes screen y by subtracting cameraY.
            val cy = g.cameraY
            g.platforms.forEach { drawRoundRect(jodPlatColor(it.type), Offset(it.worldX, it.worldY - cy), Size(it.w, g.platH), androidx.compose.ui.geometry.CornerRadius(8f)) }
            g.items.forEach { drawCircle(jodItemColor(it.type), g.itemSz / 2, Offset(it.worldX + g.itemSz / 2, it.worldY - cy + g.itemSz / 2)) }
            g.enemies.forEach { drawRect(Color(0xFFD32F2F), Offset(it.worldX, it.worldY - cy), Size(it.w, it.h)) }
            val px = g.playerWorldX; val py = g.playerWorldY - cy
            // A translucent halo is drawn while a shield or bubble is active.
            if (g.shieldMs > 0 || g.isBubble) drawCircle(Color(0x6642A5F5), g.playerH * 0.8f, Offset(px + g.playerW / 2, py + g.playerH / 2))
            drawRoundRect(if (g.isJetpack) Color(0xFFFF7043) else Color(0xFFFFEE58), Offset(px, py), Size(g.playerW, g.playerH), androidx.compose.ui.geometry.CornerRadius(12f))
            // The eye sits at 70% or 30% of the width, depending on the facing direction.
            drawCircle(Color.Black, 5f * g.scale, Offset(px + g.playerW * (if (g.facingRight) 0.7f else 0.3f), py + g.playerH * 0.3f))
        }
        // Popups are Text composables placed by pixel offset on top of the canvas.
        g.popups.forEach { p ->
            Text(p.text, color = Color.White, modifier = Modifier.offset { IntOffset(p.worldX.toInt(), (p.worldY - g.cameraY).toInt()) })
        }
        Column(Modifier.align(Alignment.TopStart).padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("${g.score}", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            Text("Level ${g.level}" + if (g.extraLives > 0) " • ❤ ${g.extraLives}" else "", color = Color.White.copy(alpha = 0.8f))
        }
        // The banner stays while levelAnnounceMs counts down from 2000.
        if (g.levelAnnounceMs > 0) {
            Text("Level ${g.level}", color = Color(0xFFFFD54F), fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.align(Alignment.Center))
        }
    }
}

/** Spielt die in diesem Schritt ausgelösten Töne und setzt die Einmal-Flags zurück. */
private fun playJodSounds(g: JodGs, tones: ToneGenerator?) {
    // Only one tone plays per step, by priority: wormhole, spring, item, metal jump, normal jump.
    val tone = when {
        g.playWormhole -> ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE
        g.playSpring -> ToneGenerator.TONE_PROP_ACK
        g.playItemSkill || g.playItemShield || g.playItemBubble -> ToneGenerator.TONE_PROP_BEEP2
        g.playJumpMetal -> ToneGenerator.TONE_PROP_PROMPT
        g.playJumpNormal -> ToneGenerator.TONE_PROP_BEEP
        else -> null
    }
    // Each tone lasts 60 ms, and failures from startTone are ignored.
    if (tone != null) runCatching { tones?.startTone(tone, 60) }
    // All flags are cleared, including those that did not play, so lower-priority sounds of the
    // same step are dropped.
    g.playSpring = false; g.playJumpNormal = false; g.playJumpMetal = false
    g.playItemSkill = false; g.playItemShield = false; g.playItemBubble = false; g.playWormhole = false
}
