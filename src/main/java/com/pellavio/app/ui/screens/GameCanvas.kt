/*
 * Runs and draws the two-player side-scroller "JUMP and Run". buildLevel lays out one level's
 * ground segments, platforms, pipes, clouds and coins in world units. GameCanvas keeps the local
 * player in Compose state and advances it once per frame in a coroutine. That coroutine reads the
 * shared MutableStates that the gesture handler writes for the stick, jump and pipe buttons. Each
 * step bumps a frame counter that the Canvas reads, so drawing follows the simulation; two layers,
 * ground and sky, each have their own solids, coins and camera height, and the two pipes move the
 * player between them.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.foundation.gestures.awaitFirstDown
import kotlin.math.abs

// ── Welt von "JUMP and Run" (Welteinheiten; die Bildhöhe zeigt 400 davon) ──────

private const val VIEW_H = 400f
/** Oberkante des Bodens; y wird relativ zu ihr an den Mitspieler geschickt. */
private const val GROUND_Y = 360f
/** Der Himmel liegt über dem Bildausschnitt des Bodens; unterhalb von SKY_BOTTOM stürzt man ab. */
private const val SKY_TOP = -700f
/**
 * With the camera at SKY_TOP the sky view spans y from -700 to -300, the same 400 units as the
 * ground view.
 */
private const val SKY_BOTTOM = -300f
/**
 * The player box, 28 by 40 units with (x, y) at its top left, is used for collisions, coin pickup
 * and drawing alike.
 */
private const val PLAYER_W = 28f
private const val PLAYER_H = 40f
private const val GRAVITY = 1800f
/**
 * A jump from standing rises 760² / (2 · 1800) ≈ 160 units, so from y = 320 the top of the player
 * reaches about 160, far below the sky layer.
 */
private const val JUMP_V = -760f
/**
 * Horizontal speed in units per second at full stick deflection.
 */
private const val RUN_V = 280f

/**
 * Ground coin ids and sky coin ids are checked against different sets, so both groups may start at
 * 0.
 */
private data class JrCoin(val id: Int, val x: Float, val y: Float)

/** Ein Level: feste Blöcke (Boden, Plattformen, Röhren), Münzen am Boden und im Himmel, Ziel. */
private class JrLevel(
    val length: Float,
    val solids: List<GameWall>,
    val coins: List<JrCoin>,
    val clouds: List<GameWall>,
    val skyCoins: List<JrCoin>,
    val pipeUp: GameWall,
    val pipeDown: GameWall,
    val goalX: Float,
)

/**
 * Level 2 is 4200 units long and has its own pits; any other number gives the 3200-unit layout,
 * and the same number always yields the same layout.
 */
private fun buildLevel(level: Int): JrLevel {
    val length = if (level == 2) 4200f else 3200f
    // Boden mit Gruben; Level 2 hat mehr und breitere Gruben.
    val pits = if (level == 2) listOf(700f to 820f, 1400f to 1560f, 2300f to 2460f, 3100f to 3260f)
    else listOf(900f to 1010f, 2000f to 2120f)
    val ground = mutableListOf<GameWall>()
    var start = 0f
    /**
     * Each pit ends the current ground segment at its start, and the next segment begins at its
     * end; for level 1 this gives segments 0–900, 1010–2000 and 2120–3200, each 200 units deep.
     */
    for ((a, b) in pits) { ground += GameWall(start, GROUND_Y, a - start, 200f); start = b }
    ground += GameWall(start, GROUND_Y, length - start, 200f)
    /**
     * Places one 130-unit platform every 400 units, with height cycling by i % 3; for level 1, i =
     * 1..7 gives x = 340, 740, 1140, … with tops at 205, 160, 250, ….
     */
    val platforms = (1 until (length / 400f).toInt()).map { i ->
        GameWall(i * 400f - 60f, GROUND_Y - 110f - (i % 3) * 45f, 130f, 20f)
    }
    /**
     * The up pipe stands on the ground: its top at 290 plus 70 units of height ends exactly at
     * GROUND_Y.
     */
    val pipeUp = GameWall(520f, GROUND_Y - 70f, 56f, 70f)
    /**
     * Eight clouds are spaced evenly from x = 420 to 55 % of the level length, with tops
     * alternating between -400 and -460; level 1 spaces them about 191 units apart, ending at
     * 1760.
     */
    val clouds = (0 until 8).map { i -> GameWall(420f + i * (length * 0.55f - 420f) / 7f, SKY_BOTTOM - 100f - (i % 2) * 60f, 120f, 18f) }
    /**
     * The down pipe sits on top of the last cloud and is 20 units high.
     */
    val pipeDown = GameWall(clouds.last().x, clouds.last().topY - 20f, 56f, 20f)
    /**
     * Platform coins take ids from 0 and ground coins from 100, so the two groups stay apart while
     * a level has fewer than 100 platforms; each coin floats 30 units above its surface.
     */
    val coins = platforms.mapIndexed { i, p -> JrCoin(i, p.x + p.w / 2, p.topY - 30f) } +
        ground.flatMapIndexed { i, g -> listOf(JrCoin(100 + i, g.x + g.w / 2, GROUND_Y - 30f)) }
    /**
     * Sky coin ids 0..7 repeat the platform ids, but they are only ever checked against the
     * sky-coin sets.
     */
    val skyCoins = clouds.mapIndexed { i, c -> JrCoin(i, c.x + c.w / 2, c.topY - 40f) }
    /**
     * The up pipe is a ground solid and the down pipe a cloud solid, so each can be stood on in
     * its own layer; the goal lies 120 units before the end.
     */
    return JrLevel(length, ground + platforms + pipeUp, coins, clouds + pipeDown, skyCoins, pipeUp, pipeDown, length - 120f)
}

/**
 * Gestensteuerung im unteren Bereich ab [controlTop]: linke Hälfte Steuerkreuz (Ziehen), ganz
 * rechts Springen, daneben "Röhre betreten". Die Tasten gelten, solange ein Finger darauf liegt.
 */
internal fun GameCanvasGestureHandler(
    controlTop: Float,
    screenH: Float,
    screenW: Float,
    leftDragStart: MutableState<Offset>,
    leftDragCurrent: MutableState<Offset>,
    jumpPressed: MutableState<Boolean>,
    jumpConsumed: MutableState<Boolean>,
    enterPipePressed: MutableState<Boolean>,
    enterPipeConsumed: MutableState<Boolean>,
): suspend AwaitPointerEventScope.() -> Unit = {
    fun inControls(p: Offset) = p.y in controlTop..screenH
    fun inJump(p: Offset) = inControls(p) && p.x > screenW * 0.75f
    fun inPipe(p: Offset) = inControls(p) && p.x > screenW * 0.5f && p.x <= screenW * 0.75f
    var stickId: PointerId? = null
    fun press(id: PointerId, p: Offset) {
        // The jump and pipe flags are marked unconsumed only by the press that turns them on, so
        // holding a button triggers its action once. Only one finger at a time drives the stick,
        // and any press in the strip left of the middle can start it.
        when {
            inJump(p) -> { if (!jumpPressed.value) jumpConsumed.value = false; jumpPressed.value = true }
            inPipe(p) -> { if (!enterPipePressed.value) enterPipeConsumed.value = false; enterPipePressed.value = true }
            inControls(p) && stickId == null -> { stickId = id; leftDragStart.value = p; leftDragCurrent.value = p }
        }
    }
    val first = awaitFirstDown(requireUnconsumed = false)
    press(first.id, first.position)
    while (true) {
        val event = awaitPointerEvent()
        for (c in event.changes) {
            // Only a finger coming down goes through press, so only a fresh touch can clear the
            // consumed flags.
            if (c.changedToDown()) press(c.id, c.position)
            // When the stick finger lifts, both offsets return to Offset.Zero, which the
            // simulation and the drawing read as the stick at rest.
            if (c.id == stickId) {
                if (c.pressed) leftDragCurrent.value = c.position
                else { stickId = null; leftDragStart.value = Offset.Zero; leftDragCurrent.value = Offset.Zero }
            }
        }
        // Button states are recomputed from every finger still down, so lifting a finger or
        // sliding it off a button releases that button even while another finger stays elsewhere.
        jumpPressed.value = event.changes.any { it.pressed && inJump(it.position) }
        enterPipePressed.value = event.changes.any { it.pressed && inPipe(it.position) }
        // The gesture ends once no finger is down.
        if (event.changes.none { it.pressed }) break
    }
}

/**
 * Edges that only touch do not overlap, since all four comparisons are strict.
 */
private fun overlaps(x: Float, y: Float, w: GameWall) =
    x + PLAYER_W > w.x && x < w.x + w.w && y + PLAYER_H > w.topY && y < w.topY + w.h

/**
 * Das Jump-and-Run-Spielfeld. Die eigene Figur wird lokal simuliert und etwa 15-mal pro Sekunde
 * über [onStateUpdate] gemeldet (mit der Bodenhöhe als Bezug für y); der Mitspieler wird aus
 * [partnerState] gezeichnet. Sturz in eine Grube beendet die Runde ([onLocalDead]), ein Sturz aus
 * dem Himmel nur für diesen Spieler ([onLocalDeadFromSky]).
 */
@Composable
internal fun GameCanvas(
    myCharacter: GameCharacter,
    partnerCharacter: GameCharacter,
    partnerState: PlayerState?,
    level: Int,
    onStateUpdate: (PlayerState, Float) -> Unit,
    onLocalDead: (Int) -> Unit,
    onLocalDeadFromSky: (Int) -> Unit,
) {
    // The level is rebuilt only when the level number changes.
    val world = remember(level) { buildLevel(level) }
    val sprites = remember { placeholderGameSprites() }
    // rememberUpdatedState lets the running frame loop see the newest partner state and callbacks
    // without restarting.
    val partner by rememberUpdatedState(partnerState)
    val update by rememberUpdatedState(onStateUpdate)
    val dead by rememberUpdatedState(onLocalDead)
    val deadFromSky by rememberUpdatedState(onLocalDeadFromSky)
    // Player and ground coins restart with each level, with the player standing on the ground at x
    // = 60.
    val me = remember(level) { mutableStateOf(PlayerState(x = 60f, y = GROUND_Y - PLAYER_H)) }
    // Holds the ids of ground coins taken on this device; sky coins are kept in
    // PlayerState.skyCoins instead, which goes out with each update.
    val collected = remember(level) { mutableStateOf(emptySet<Int>()) }
    // Incremented once per simulation step; the Canvas reads it so it redraws.
    val frame = remember { mutableIntStateOf(0) }
    // Stays Size.Zero until the first layout, and no state updates are sent before then.
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    val leftDragStart = remember { mutableStateOf(Offset.Zero) }
    val leftDragCurrent = remember { mutableStateOf(Offset.Zero) }
    val jumpPressed = remember { mutableStateOf(false) }
    val jumpConsumed = remember { mutableStateOf(false) }
    val enterPipePressed = remember { mutableStateOf(false) }
    val enterPipeConsumed = remember { mutableStateOf(false) }

    // The frame loop restarts per level and ends on reaching the goal, a sky fall or a pit fall,
    // each reported once.
    LaunchedEffect(level) {
        var last = 0L
        var lastSent = 0L
        while (true) {
            val now = withFrameNanos { it }
            // The first frame moves nothing, and a long pause is capped at 50 ms, so at full run
            // speed one step moves at most 14 units.
            val dt = if (last == 0L) 0f else ((now - last) / 1e9f).coerceAtMost(0.05f)
            last = now
            val screenW = canvasSize.value.width
            var s = me.value
            // Steuerkreuz: horizontale Auslenkung bis 60 px = volle Geschwindigkeit.
            val drag = if (leftDragStart.value == Offset.Zero) 0f
            else ((leftDragCurrent.value.x - leftDragStart.value.x) / 60f).coerceIn(-1f, 1f)
            // Deflections under 15 % (9 px) are ignored; a drag of 30 px to the right gives drag
            // 0.5 and vx = 140.
            var vx = if (abs(drag) < 0.15f) 0f else drag * RUN_V
            // Gravity is added before collisions; while the player stands on a surface, the
            // landing snap below sets the speed back to 0 every step.
            var vy = s.velocityY + GRAVITY * dt
            // A top smaller than y = -200 selects the cloud layer's solids; otherwise the ground
            // layer's solids apply.
            val solids = if (s.y < SKY_BOTTOM + 100f) world.clouds else world.solids
            // Standing means that the box, shifted down by one unit, touches a solid whose top is
            // no more than one unit above the feet.
            val onGround = solids.any { overlaps(s.x, s.y + 1f, it) && s.y + PLAYER_H <= it.topY + 1f }
            // A jump needs a fresh press and ground under the feet; marking it consumed stops a
            // held button from jumping again on landing.
            if (jumpPressed.value && !jumpConsumed.value && onGround) { vy = JUMP_V; jumpConsumed.value = true }
            // Moves along x first and clamps to the level; only the first overlapping solid is
            // resolved, by snapping the player to the side it came from.
            var x = (s.x + vx * dt).coerceIn(0f, world.length - PLAYER_W)
            solids.firstOrNull { overlaps(x, s.y, it) }?.let { w -> x = if (vx > 0) w.x - PLAYER_W else w.x + w.w; vx = 0f }
            var y = s.y + vy * dt
            // Then y is resolved: moving down lands on the top, moving up or resting stops under
            // the bottom, and vertical speed drops to 0.
            solids.firstOrNull { overlaps(x, y, it) }?.let { w -> y = if (vy > 0) w.topY - PLAYER_H else w.topY + w.h; vy = 0f }
            // Röhren: oben auf der Röhre stehen und "Röhre" drücken.
            if (enterPipePressed.value && !enterPipeConsumed.value) {
                // Each press is used at most once, even if the player is not standing on a pipe.
                enterPipeConsumed.value = true
                // Standing on a pipe means overlapping it horizontally with the feet within 2
                // units of its top.
                val standing = { p: GameWall -> x + PLAYER_W > p.x && x < p.x + p.w && abs(y + PLAYER_H - p.topY) < 2f }
                // The up pipe puts the player on the first cloud, e.g. x = 430, y = -440 for the
                // level-1 cloud at (420, -400); the down pipe drops the player 300 units to its
                // right from 200 units above the ground.
                if (standing(world.pipeUp)) { x = world.clouds.first().x + 10f; y = world.clouds.first().topY - PLAYER_H; vy = 0f }
                else if (standing(world.pipeDown)) { x = world.pipeDown.x + 300f; y = GROUND_Y - PLAYER_H - 200f; vy = 0f }
            }
            var coins = s.coinsCollected
            var sky = s.skyCoins
            val box = GameWall(x, y, PLAYER_W, PLAYER_H)
            // A ground coin counts when its centre is within 24 units horizontally and 30
            // vertically of the player's centre; the collected set keeps a coin from counting
            // twice.
            world.coins.forEach { c ->
                if (c.id !in collected.value && abs(c.x - (box.x + PLAYER_W / 2)) < 24f && abs(c.y - (box.topY + PLAYER_H / 2)) < 30f) {
                    collected.value = collected.value + c.id; coins++
                }
            }
            // Sky coins already taken by either player are skipped here, and both kinds of coin
            // add to the same total.
            val partnerSky = partner?.skyCoins ?: emptySet()
            world.skyCoins.forEach { c ->
                if (c.id !in sky && c.id !in partnerSky && abs(c.x - (box.x + PLAYER_W / 2)) < 24f && abs(c.y - (box.topY + PLAYER_H / 2)) < 30f) {
                    sky = sky + c.id; coins++
                }
            }
            // Only the ground layer has a goal.
            val goal = y > SKY_BOTTOM && x >= world.goalX
            // Facing keeps its last direction while the player stands still.
            s = PlayerState(x, y, vx, vy, if (vx != 0f) vx > 0 else s.facingRight, coins, goal, sky)
            me.value = s
            frame.intValue++
            if (goal) { update(s, GROUND_Y); break }
            // A sky fall is a box top between -300 and -100, reached after dropping below the
            // clouds; the loop stops here.
            if (y in SKY_BOTTOM..(SKY_BOTTOM + 200f)) { deadFromSky(coins); break }
            // A pit fall is 60 units below the bottom of the 400-unit view.
            if (y > VIEW_H + 60f) { dead(coins); break }
            // Updates go out at most every 66 ms, about 15 per second, with GROUND_Y as the second
            // argument.
            if (screenW > 0f && now - lastSent > 66_000_000L) { lastSent = now; update(s, GROUND_Y) }
        }
    }

    // The pointer input is keyed on the canvas size, so it restarts with new control bounds when
    // the size changes; the control strip is the bottom quarter of the screen.
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { canvasSize.value = Size(it.width.toFloat(), it.height.toFloat()) }
            .pointerInput(
                canvasSize.value,
                GameCanvasPointerHandler(
                    canvasSize.value.height * 0.75f, canvasSize.value.height, canvasSize.value.width,
                    leftDragStart, leftDragCurrent, jumpPressed, jumpConsumed, enterPipePressed, enterPipeConsumed
                )
            )
    ) {
        Canvas(Modifier.fillMaxSize()) {
            frame.intValue // bei jedem Simulationsschritt neu zeichnen
            val controlTop = size.height * 0.75f
            // Makes 400 world units fill the area above the control strip; for example, a height
            // of 2000 px gives controlTop 1500 and scale 3.75.
            val scale = controlTop / VIEW_H
            val s = me.value
            val inSky = s.y < SKY_BOTTOM + 100f
            // Keeps the player at one third of the visible width and never shows past either end
            // of the level; with width 1080 and scale 3.75 the view is 288 units wide and camX = x
            // − 96.
            val camX = (s.x - size.width / scale / 3f).coerceIn(0f, (world.length - size.width / scale).coerceAtLeast(0f))
            val camY = if (inSky) SKY_TOP else 0f
            fun tx(x: Float) = (x - camX) * scale
            fun ty(y: Float) = (y - camY) * scale
            drawRect(if (inSky) Color(0xFF4FC3F7) else Color(0xFF81D4FA), size = Size(size.width, controlTop))
            // Hügel im Hintergrund ziehen mit halber Geschwindigkeit mit.
            if (!inSky) for (i in 0..(world.length / 600f).toInt()) {
                drawSprite(sprites.bgHills, Offset((i * 600f - camX * 0.5f) * scale, ty(GROUND_Y - 96f)), Size(256f * scale, 96f * scale))
            }
            val walls = if (inSky) world.clouds else world.solids
            walls.forEach { w ->
                val at = Offset(tx(w.x), ty(w.topY))
                val sz = Size(w.w * scale, w.h * scale)
                when {
                    // Pipes are checked first so they are not drawn as platform or cloud pieces;
                    // ground segments are recognised by their top lying at GROUND_Y.
                    w == world.pipeUp || w == world.pipeDown -> drawRect(Color(0xFF2E7D32), at, sz)
                    inSky -> drawPieces(sprites.cloudLeft, sprites.cloudMid, sprites.cloudRight, at, sz)
                    w.topY == GROUND_Y -> drawSprite(sprites.groundTile, at, sz)
                    else -> drawPieces(sprites.platformLeft, sprites.platformMid, sprites.platformRight, at, sz)
                }
            }
            // Hides coins by the same sets used for pickup: sky coins taken by either player, and
            // ground coins taken locally.
            val partnerSky = partner?.skyCoins ?: emptySet()
            (if (inSky) world.skyCoins.filter { it.id !in s.skyCoins && it.id !in partnerSky } else world.coins.filter { it.id !in collected.value })
                .forEach { drawCircle(Color(0xFFFFD600), 9f * scale, Offset(tx(it.x), ty(it.y))) }
            if (!inSky) drawRect(Color(0xFFFFFFFF), Offset(tx(world.goalX), ty(GROUND_Y - 160f)), Size(6f * scale, 160f * scale))
            partner?.let { p ->
                val py = p.y + GROUND_Y
                if ((py < SKY_BOTTOM + 100f) == inSky) drawPlayer(sprites.of(partnerCharacter), p, tx(p.x), ty(py), scale, 0.6f)
            }
            drawPlayer(sprites.of(myCharacter), s, tx(s.x), ty(s.y), scale)
            // Steuerung
            drawRect(Color(0x66000000), Offset(0f, controlTop), Size(size.width, size.height - controlTop))
            // With no stick finger the ring rests at 20 % of the width in the middle of the strip;
            // otherwise it sits where the drag began, with radii in pixels rather than world
            // units.
            val stick = if (leftDragStart.value == Offset.Zero) Offset(size.width * 0.2f, controlTop + (size.height - controlTop) / 2) else leftDragStart.value
            drawCircle(Color.White.copy(alpha = 0.3f), 60f, stick, style = Stroke(4f))
            if (leftDragStart.value != Offset.Zero) drawCircle(Color.White.copy(alpha = 0.6f), 28f, leftDragCurrent.value)
            val btnY = controlTop + (size.height - controlTop) / 2
            // Button centres at 87.5 % and 62.5 % of the width are the middles of the gesture
            // handler's jump and pipe zones; a pressed button is drawn more opaque.
            drawCircle(Color(0xFFE53935).copy(alpha = if (jumpPressed.value) 0.9f else 0.5f), 48f, Offset(size.width * 0.875f, btnY))
            drawCircle(Color(0xFF2E7D32).copy(alpha = if (enterPipePressed.value) 0.9f else 0.5f), 40f, Offset(size.width * 0.625f, btnY))
        }
        // me is read here outside the Canvas, so the text recomposes whenever the player state
        // changes.
        Text("Münzen: ${me.value.coinsCollected}", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopStart).padding(8.dp))
    }
}

/** Zeichnet [image] auf die Fläche [at]/[sz] gestreckt. */
private fun DrawScope.drawSprite(image: ImageBitmap, at: Offset, sz: Size, alpha: Float = 1f) = drawImage(
    image, dstOffset = IntOffset(at.x.roundToInt(), at.y.roundToInt()),
    dstSize = IntSize(sz.width.roundToInt().coerceAtLeast(1), sz.height.roundToInt().coerceAtLeast(1)), alpha = alpha
)

/** Plattform oder Wolke aus drei Teilen: linkes und rechtes Ende, dazwischen die gestreckte Mitte. */
private fun DrawScope.drawPieces(left: ImageBitmap, mid: ImageBitmap, right: ImageBitmap, at: Offset, sz: Size) {
    // Each end is as wide as the height but no more than a third of the width; a 130x20 platform
    // at scale 3.75 (487.5 x 75 px) gets 75 px ends and a 337.5 px middle.
    val cap = minOf(sz.height, sz.width / 3f)
    drawSprite(left, at, Size(cap, sz.height))
    drawSprite(mid, Offset(at.x + cap, at.y), Size(sz.width - 2 * cap, sz.height))
    drawSprite(right, Offset(at.x + sz.width - cap, at.y), Size(cap, sz.height))
}

/** Die Figur im Bild ihrer Bewegung; die Bilder blicken nach rechts, nach links wird gespiegelt. */
private fun DrawScope.drawPlayer(sprites: CharSprites, state: PlayerState, x: Float, y: Float, px: Float, alpha: Float = 1f) {
    // Any vertical speed shows the jump image; since landing sets velocityY to 0, a standing
    // player shows the stand or run image instead.
    val image = when {
        state.velocityY != 0f -> sprites.jump
        state.velocityX != 0f -> sprites.run
        else -> sprites.stand
    }
    val sz = Size(PLAYER_W * px, PLAYER_H * px)
    // Mirroring around the sprite's centre flips the image in place.
    scale(if (state.facingRight) 1f else -1f, 1f, pivot = Offset(x + sz.width / 2, y + sz.height / 2)) {
        drawSprite(image, Offset(x, y), sz, alpha)
    }
    // The eye is drawn unmirrored at 70 % or 30 % of the width depending on facing; its size and
    // offset are world units times px.
    val eyeX = if (state.facingRight) x + PLAYER_W * px * 0.7f else x + PLAYER_W * px * 0.3f
    drawCircle(Color.White.copy(alpha = alpha), 4f * px, Offset(eyeX, y + 10f * px))
}
