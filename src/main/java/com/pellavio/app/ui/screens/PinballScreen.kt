/*
 * Runs a solo pinball game on a fixed 420 × 700 table measured in table units. One PbGs object,
 * held in gsRef, carries the whole game. step advances it by one 1/60 s tick and sets one-shot
 * sound flags that the frame loop plays and clears. A LaunchedEffect turns frame times into fixed
 * steps, then bumps renderTick so the scaled canvas and the overlay redraw. When the loop ends it
 * shows the game-over panel and submits the score; bumping restartTrigger relaunches the effect
 * with a fresh PbGs. A dialog lists the monthly leaderboards.
 */
package com.pellavio.app.ui.screens

import android.media.AudioAttributes
import android.media.SoundPool
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.data.network.PinballLeaderboardEntry
import com.pellavio.app.ui.MainViewModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.random.Random

/**
 * Gold for bumper bursts, flippers, the laser charge arc, the pocket rim and the centre message.
 */
internal val PB_GOLD = Color(0xFFFFD54F)
/**
 * Cyan for the orbs, the surge tint over the table and the expanding laser ring.
 */
internal val PB_PLASMA = Color(0xFF00E5FF)

/** Ein Kügelchen, das kurz aufleuchtet (Treffer-Effekt). */
internal class PbParticle(var x: Float, var y: Float, val vx: Float, val vy: Float, var life: Float, val color: Color)

/** Lässt die Kugel abprallen und lädt den Laser. */
internal class PbOrb(val x: Float, val y: Float, val r: Float) { var flash = 0f }

/** Schleuder: Dreieck mit den Ecken a, b, c, deren Kanten die Kugel wegschleudern. */
internal class PbSling(val ax: Float, val ay: Float, val bx: Float, val by: Float, val cx: Float, val cy: Float, val side: Int) { var flash = 0f }

/** Loch, das die Kugel kurz festhält und mit Bonus wieder ausspuckt. */
internal class PbPocket(val x: Float, val y: Float, val r: Float) { var holdFrames = 0 }

/** Lädt die Flipper-Rangliste; Fehler lassen beide Listen unverändert. */
internal suspend fun loadLeaderboard(
    model: MainViewModel,
    current: MutableState<List<PinballLeaderboardEntry>>,
    previous: MutableState<List<PinballLeaderboardEntry>>,
) {
    try {
        val resp = model.apiService.getPinballLeaderboard()
        // Both lists are replaced only on a successful response, and a missing body empties both;
        // a failed status or any exception keeps the old contents.
        if (resp.isSuccessful) {
            current.value = resp.body()?.currentMonth ?: emptyList()
            previous.value = resp.body()?.prevMonth ?: emptyList()
        }
    } catch (_: Exception) { }
}

// ── Tisch und Physik (Tischkoordinaten 420 × 700) ──────────────────────────

private const val PB_W = 420f
/**
 * A ball whose centre falls more than 20 units below this edge is counted as lost.
 */
private const val PB_H = 700f
/**
 * Added once per tick, split into two halves across the substeps.
 */
private const val PB_GRAVITY = 0.25f
/**
 * Speed cap per tick, applied after the substeps, so each tick starts with a ball moving about 11
 * units or less per substep.
 */
private const val PB_MAX_V = 22f
/**
 * Each entry is a segment x1, y1, x2, y2; collideSegment gives walls thickness 2 and restitution
 * 0.5. The outline is open between the inlane slopes ending at x 112 and x 308 on y 636, which is
 * where balls drain. The walls at x 386 and 410 form the launch lane, and the inner one starts at
 * y 150, so the lane opens into the table above it.
 */
private val PB_WALLS = listOf(
    floatArrayOf(10f, 90f, 60f, 35f), floatArrayOf(60f, 35f, 130f, 12f), floatArrayOf(130f, 12f, 290f, 12f),
    floatArrayOf(290f, 12f, 360f, 35f), floatArrayOf(360f, 35f, 410f, 90f), floatArrayOf(410f, 90f, 410f, 700f),
    floatArrayOf(10f, 90f, 10f, 560f), floatArrayOf(386f, 150f, 386f, 700f),
    floatArrayOf(10f, 560f, 112f, 636f), floatArrayOf(386f, 560f, 308f, 636f),
    // Boden der Abschussbahn
    floatArrayOf(386f, 690f, 410f, 690f),
)
/**
 * Midway between the lane walls at x 386 and 410; new balls and balls waiting for launch are
 * placed here.
 */
private const val LANE_X = 398f
/**
 * Rest height in the lane, 20 units above its floor at 690; the plunger is drawn starting 10 below
 * this.
 */
private const val LANE_Y = 670f

/** Stößt [b] von der Strecke (x1,y1)-(x2,y2) mit Dicke [thick] ab; [omega] dreht sie um (px,py). Liefert true bei Kontakt. */
private fun collideSegment(b: PbBall, x1: Float, y1: Float, x2: Float, y2: Float, thick: Float, e: Float, omega: Float = 0f, px: Float = x1, py: Float = y1): Boolean {
    val dx = x2 - x1; val dy = y2 - y1
    val len2 = dx * dx + dy * dy
    // Projection of the ball centre onto the segment, clamped to 0..1 so the closest point stays
    // on the segment; a zero-length segment uses its start point.
    val t = if (len2 == 0f) 0f else (((b.x - x1) * dx + (b.y - y1) * dy) / len2).coerceIn(0f, 1f)
    val cx = x1 + t * dx; val cy = y1 + t * dy
    val d = hypot(b.x - cx, b.y - cy)
    // No contact at a distance of b.r + thick or more. A distance of exactly 0 is skipped too,
    // since no normal can be formed from it.
    if (d >= b.r + thick || d == 0f) return false
    val nx = (b.x - cx) / d; val ny = (b.y - cy) / d
    // The ball is first placed exactly on the surface along the normal, so the next substep does
    // not find it overlapping again.
    b.x = cx + nx * (b.r + thick); b.y = cy + ny * (b.r + thick)
    // Velocity of the contact point on a segment turning about (px, py) at angular speed omega;
    // for fixed walls omega is 0, and so is this.
    val fvx = -omega * (cy - py); val fvy = omega * (cx - px)
    val rvx = b.vx - fvx; val rvy = b.vy - fvy
    val vn = rvx * nx + rvy * ny
    // Only an approaching ball (vn < 0) is reflected: the normal part of the relative velocity is
    // reversed and scaled by e, then the surface velocity is added back. Example: vy 4 onto a
    // floor with normal (0, -1) and e 0.5 gives vn -4 and new vy 4 - 1.5 × (-4) × (-1) = -2.
    if (vn < 0) { b.vx = rvx - (1 + e) * vn * nx + fvx; b.vy = rvy - (1 + e) * vn * ny + fvy }
    // True on any overlap, including when the ball was already leaving and only its position was
    // corrected.
    return true
}

/** Kreis-Stoß mit zusätzlichem Kick entlang der Normalen. */
private fun collideCircle(b: PbBall, x: Float, y: Float, r: Float, kick: Float): Boolean {
    val d = hypot(b.x - x, b.y - y)
    if (d >= b.r + r || d == 0f) return false
    val nx = (b.x - x) / d; val ny = (b.y - y) / d
    b.x = x + nx * (b.r + r); b.y = y + ny * (b.r + r)
    val vn = b.vx * nx + b.vy * ny
    // The inward part is reflected fully, then kick is added along the normal on every contact.
    // Example: vn -3 with kick 4 leaves with a normal speed of 3 + 4 = 7.
    if (vn < 0) { b.vx -= 2 * vn * nx; b.vy -= 2 * vn * ny }
    b.vx += nx * kick; b.vy += ny * kick
    return true
}

/**
 * Liegt die Mitte von [b] im Dreieck, kommt sie über die nächste Kante knapp hinaus; sonst stießen die
 * Kanten sie immer wieder nach innen. Der Kantenstoß danach lässt sie abprallen.
 */
private fun PbSling.pushOut(b: PbBall) {
    val xs = floatArrayOf(ax, bx, cx); val ys = floatArrayOf(ay, by, cy)
    // +1 or -1 by the winding of a, b, c, so the normals below point inward either way; a
    // degenerate triangle gives 0, zero normals and no push.
    val turn = Math.signum((bx - ax) * (cy - ay) - (by - ay) * (cx - ax))
    // Nach innen zeigende Normale jeder Kante und der Abstand der Mitte von ihr (innen positiv)
    val n = (0..2).map { i -> val ex = xs[(i + 1) % 3] - xs[i]; val ey = ys[(i + 1) % 3] - ys[i]; Offset(-ey * turn, ex * turn) / hypot(ex, ey) }
    val d = (0..2).map { i -> n[i].x * (b.x - xs[i]) + n[i].y * (b.y - ys[i]) }
    // If the centre lies on or outside any edge it is not inside, and nothing happens.
    if (d.any { it <= 0f }) return
    val i = d.indices.minBy { d[it] }
    // Moves the centre out through the nearest edge to b.r beyond it, so the ball just touches
    // from outside. Example: a centre 3 units inside that edge with b.r 8 moves 11 units outward.
    b.x -= n[i].x * (d[i] + b.r); b.y -= n[i].y * (d[i] + b.r)
}

/**
 * 120 ticks are 2 s at 60 ticks per second; step clears message when the timer reaches 0.
 */
private fun PbGs.say(text: String) { message = text; msgTimer = 120 }

private fun PbGs.burst(x: Float, y: Float, color: Color) {
    // Velocities are random in -3..3 on each axis; step fades life by 0.04 per tick, so a particle
    // lasts about 25 ticks.
    repeat(8) { particles += PbParticle(x, y, Random.nextFloat() * 6 - 3, Random.nextFloat() * 6 - 3, 1f, color) }
}

/**
 * The ball is placed at the lane spot; the frame loop reads and clears playNewBall.
 */
private fun PbGs.newBall() { balls += PbBall(LANE_X, LANE_Y); playNewBall = true }

/**
 * Moves ang toward up while active and toward rest otherwise, 0.32 per tick rising and 0.2
 * falling, stopping exactly at the target.
 */
private fun PbFlipper.update() {
    prevAng = ang
    val target = if (active) up else rest
    val speed = if (active) 0.32f else 0.2f
    ang = if (ang < target) minOf(ang + speed, target) else maxOf(ang - speed, target)
    // The angle change this tick; collideSegment uses it as the flipper's angular speed, so a
    // rising flipper hits harder.
    vel = ang - prevAng
}

/** Ein Bild (1/60 s) der Tischphysik. */
private fun PbGs.step() {
    // Nothing moves while not running or after game over.
    if (!running || gameOver) return
    frame++
    listOf(flipL, flipR, flipL2).forEach { it.update() }
    // Drained balls are collected here and removed only after the loop.
    val lost = mutableListOf<PbBall>()
    // A copy: the pocket adds the multiball's second ball while the balls are gone through.
    for (b in balls.toList()) {
        // A ball not yet launched is held at the lane spot and skips all physics.
        if (!b.launched) { b.x = LANE_X; b.y = LANE_Y; continue }
        if (b.captured) {
            b.x = pocket.x; b.y = pocket.y
            // Held for 90 ticks (1.5 s), then set just below the pocket, sent left and down, and
            // scored 2500 × mult.
            if (++pocket.holdFrames >= 90) {
                b.captured = false; pocket.holdFrames = 0
                b.vx = -4f; b.vy = 5f; b.y += pocket.r + b.r + 2
                score += 2500 * mult; playHit = true; surge = 1f
                // Multiball starts only when this is the only ball; the new one is added in the
                // lane already launched at -22, the speed cap.
                if (balls.size == 1) { say("MULTIBALL"); balls += PbBall(LANE_X, LANE_Y, vy = -22f, launched = true) }
            }
            continue
        }
        // Zwei Teilschritte, damit schnelle Kugeln nicht durch Flipper tunneln.
        repeat(2) {
            // Half gravity and half the velocity per substep, so one tick still adds PB_GRAVITY
            // and covers the whole velocity.
            b.vy += PB_GRAVITY / 2
            b.x += b.vx / 2; b.y += b.vy / 2
            PB_WALLS.forEach { w -> collideSegment(b, w[0], w[1], w[2], w[3], 2f, 0.5f) }
            // Flippers collide as segments from pivot to tip, with half their width as thickness,
            // restitution 0.35 and vel as angular speed. Contact with an active flipper resets
            // stuckFrames.
            listOf(flipL, flipR, flipL2).forEach { f ->
                if (collideSegment(b, f.px, f.py, f.tipX(), f.tipY(), f.w / 2, 0.35f, f.vel, f.px, f.py) && f.active) b.stuckFrames = 0
            }
        }
        // Bumpers, orbs, hearts, the laser target and the slings are tested once per tick after
        // the substeps, unlike walls and flippers.
        bumpers.forEach { bu ->
            if (collideCircle(b, bu.x, bu.y, bu.r, 4f)) {
                score += bu.score * mult; bu.flash = 1f; bu.hits++; playHit = true; burst(bu.x, bu.y, PB_GOLD)
            }
        }
        // An orb adds 0.2 charge but caps it at 1; only a hit on the laser target can fire.
        orbs.forEach { o ->
            if (collideCircle(b, o.x, o.y, o.r, 2f)) { score += 500 * mult; o.flash = 1f; laserCharge = (laserCharge + 0.2f).coerceAtMost(1f); playHit = true }
        }
        hearts.filter { it.alive }.forEach { h ->
            if (collideCircle(b, h.x, h.y, h.r, 1f)) {
                h.alive = false; h.hit = 1f; score += 1500 * mult; playHit = true; burst(h.x, h.y, Color(0xFFE91E63))
                // When the last heart falls, mult rises by one up to 5, and all hearts return 600
                // ticks (10 s) later.
                if (hearts.none { it.alive }) { mult = (mult + 1).coerceAtMost(5); say("MULTIPLIKATOR x$mult"); heartRespawnTimer = 600 }
            }
        }
        // Each hit adds 0.34, so three hits from empty reach 1.02 and fire; once orbs have filled
        // the charge, one hit is enough. Firing resets the charge to 0.
        if (collideCircle(b, laserX, laserY, laserR, 3f)) {
            laserCharge += 0.34f; playHit = true
            if (laserCharge >= 1f) { laserCharge = 0f; laserRing = 1f; score += 10000 * mult; surge = 1f; shake = 8f; say("LASER!") }
        }
        slings.forEach { s ->
            s.pushOut(b)
            // pushOut has already moved a centre that got inside out through the nearest edge. The
            // infix or does not short-circuit, so all three edges are tested even after a hit.
            val hit = collideSegment(b, s.ax, s.ay, s.bx, s.by, 2f, 0.5f) or collideSegment(b, s.bx, s.by, s.cx, s.cy, 2f, 0.5f) or
                collideSegment(b, s.cx, s.cy, s.ax, s.ay, 2f, 0.5f)
            // Adds 3 × side horizontally and 3 upward on top of the bounce.
            if (hit) { b.vx += 3f * s.side; b.vy -= 3f; s.flash = 1f; score += 100 * mult; playHit = true }
        }
        // Capture needs the centre within 0.6 of the pocket radius and no ball already captured,
        // so the pocket holds at most one ball.
        if (hypot(b.x - pocket.x, b.y - pocket.y) < pocket.r * 0.6f && balls.none { it.captured }) { b.captured = true; b.vx = 0f; b.vy = 0f }
        // This speed also drives the two checks after the cap. More than 120 ticks under 0.3
        // (about 2 s) earn an upward kick of 6 with a random sideways speed in -2..2. A ball
        // resting in the lane corner is re-parked only when no other ball waits there, so the lane
        // never holds two unlaunched balls.
        val v = hypot(b.vx, b.vy)
        // Both components are scaled to bring the speed down to PB_MAX_V without changing
        // direction. Example: (30, 40) has speed 50 and becomes (13.2, 17.6).
        if (v > PB_MAX_V) { b.vx *= PB_MAX_V / v; b.vy *= PB_MAX_V / v }
        // Liegt eine Kugel lange still, bekommt sie einen Schubs.
        if (v < 0.3f) { if (++b.stuckFrames > 120) { b.vy = -6f; b.vx = Random.nextFloat() * 4 - 2; b.stuckFrames = 0 } } else b.stuckFrames = 0
        // Rollt eine Kugel in die Abschussbahn zurück, wartet sie wieder auf die Feder.
        if (b.x > 386f && b.y > 640f && v < 1f && balls.none { it !== b && !it.launched }) { b.launched = false; b.vx = 0f; b.vy = 0f }
        // Keeps the last 8 positions for the drawn tail.
        b.trail.addLast(Offset(b.x, b.y)); if (b.trail.size > 8) b.trail.removeFirst()
        if (b.y > PB_H + 20f) lost += b
    }
    balls.removeAll(lost)
    // A life is lost only when the last ball drains and no relaunch is pending, so losing one ball
    // of a multiball costs nothing. ball is set to the remaining lives, and mult returns to 1.
    if (balls.isEmpty() && !relaunching) {
        lives--; ball = lives
        if (lives <= 0) { gameOver = true; running = false; playGameOver = true; say("GAME OVER") }
        else { relaunching = true; relaunchTimer = 60; mult = 1 }
    }
    // 60 ticks (1 s) after a lost life, a new ball appears in the lane.
    if (relaunching && --relaunchTimer <= 0) { relaunching = false; newBall() }
    if (heartRespawnTimer > 0 && --heartRespawnTimer == 0) hearts.forEach { it.alive = true }
    if (nudgeCd > 0) nudgeCd--
    if (msgTimer > 0 && --msgTimer == 0) message = ""
    // Effects fade by a fixed factor per tick and never reach exactly 0; drawing uses thresholds
    // such as 0.05 and 0.5 instead.
    bumpers.forEach { it.flash *= 0.9f }; orbs.forEach { it.flash *= 0.9f }; slings.forEach { it.flash *= 0.85f }
    hearts.forEach { it.hit *= 0.9f }
    laserRing *= 0.95f; shake *= 0.85f; surge *= 0.95f
    particles.forEach { it.x += it.vx; it.y += it.vy; it.life -= 0.04f }
    particles.removeAll { it.life <= 0f }
    // highScore follows score, starting from the session best passed into each new PbGs.
    if (score > highScore) highScore = score
}

/** Rütteln am Tisch: alle Kugeln bekommen einen Stoß, danach eine Pause von 3 s. */
private fun PbGs.nudge() {
    // nudgeCd 180 is 3 s at 60 ticks per second; only launched, uncaptured balls are pushed.
    if (nudgeCd > 0 || gameOver) return
    balls.filter { it.launched && !it.captured }.forEach { it.vy -= 3f; it.vx += Random.nextFloat() * 4 - 2 }
    shake = 6f; nudgeCd = 180
}

/** Schießt die Kugel ab, die in der Abschussbahn wartet; ohne wartende Kugel geschieht nichts. */
internal fun tryLaunchBall(gs: PbGs) {
    if (gs.gameOver) return
    // Only the first waiting ball is launched.
    val waiting = gs.balls.firstOrNull { !it.launched } ?: return
    waiting.launched = true
    // -(8 + 16 × 0.85) = -21.6, upward and just under the cap of 22.
    waiting.vy = -(8f + 16f * 0.85f)
}

/** Seitliches Rütteln: [dir] +1 stößt die Kugeln nach rechts, -1 nach links; teilt die Pause mit dem Rütteln nach oben. */
internal fun nudgePinball(gs: PbGs, dir: Int) {
    if (gs.nudgeCd > 0 || gs.gameOver) return
    gs.balls.filter { it.launched && !it.captured }.forEach { it.vx += 3f * dir; it.vy -= 1f }
    gs.shake = 6f; gs.nudgeCd = 180
}

/** Rütteln nach oben (beide Seiten zugleich gedrückt). */
internal fun nudgePinballVertical(gs: PbGs) = gs.nudge()

internal fun PbFlipper.setActive(on: Boolean) { active = on }

// ── Screen ───────────────────────────────────────────────────────────────────

/**
 * Flipper (Solo): linke Bildhälfte bedient die linken Flipper, rechte den rechten; jeder neue
 * Tipp schießt eine wartende Kugel ab, zwei schnelle Tipps einer Seite rütteln seitlich, beide
 * Seiten zweimal zugleich nach oben. Am Ende geht die Punktzahl still an den Server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PinballScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after every frame; the canvas and overlay read it, so each frame redraws them.
    val renderTick = remember { mutableIntStateOf(0) }
    // Changing it restarts the game effect below with a fresh PbGs.
    val restartTrigger = remember { mutableIntStateOf(0) }
    // Best score across games while this screen stays composed; each new game starts with it as
    // highScore.
    val sessionHigh = remember { mutableIntStateOf(0) }
    // Replaced on every restart; the pointer handler and the top bar get the ref itself, so they
    // reach the current game.
    val gsRef = remember { mutableStateOf(PbGs()) }
    val showLeaderboard = remember { mutableStateOf(false) }
    val lbCurrent = remember { mutableStateOf<List<PinballLeaderboardEntry>>(emptyList()) }
    val lbPrev = remember { mutableStateOf<List<PinballLeaderboardEntry>>(emptyList()) }
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    val gameOverShown = remember { mutableStateOf(false) }
    // gs.shake is copied here each frame so the canvas reads it from state.
    val shownShake = remember { mutableFloatStateOf(0f) }

    // Up to 4 streams play at once with game audio usage; PinballSoundPoolDisposable receives the
    // pool when the screen leaves.
    val soundPool = remember {
        SoundPool.Builder().setMaxStreams(4)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build()
    }
    // sounds[0] is played for hits; sounds[1] for a new ball and, at half rate, for game over.
    val sounds = remember { intArrayOf(soundPool.load(context, R.raw.ball_bounce, 1), soundPool.load(context, R.raw.ball_in_glas, 1)) }
    DisposableEffect(soundPool) { PinballSoundPoolDisposable(soundPool) }

    // Fixed-step loop: real frame time accumulates, each full 1000/60 ms runs one step, and the
    // rest carries over. Each frame gap counts at most 100 ms, so after a long pause at most six
    // catch-up steps run.
    LaunchedEffect(restartTrigger.intValue) {
        val gs = PbGs().apply { highScore = sessionHigh.intValue; newBall() }
        gsRef.value = gs
        gameOverShown.value = false
        var lastMs = -1L
        var accMs = 0f
        while (!gs.gameOver) {
            val nowMs = withFrameMillis { it }
            if (lastMs < 0L) lastMs = nowMs
            accMs += (nowMs - lastMs).coerceIn(0L, 100L)
            lastMs = nowMs
            // Example at 33 ms per frame: the first frame with elapsed time runs one step and
            // keeps 16.3 ms, the next runs two, so the table still advances about 60 ticks per
            // second.
            while (accMs >= 1000f / 60f && !gs.gameOver) { gs.step(); accMs -= 1000f / 60f }
            // Flags are checked once per frame, so several hits within one frame play a single
            // sound.
            if (gs.playHit) { soundPool.play(sounds[0], 0.6f, 0.6f, 1, 0, 1f); gs.playHit = false }
            if (gs.playNewBall) { soundPool.play(sounds[1], 0.8f, 0.8f, 1, 0, 1f); gs.playNewBall = false }
            shownShake.floatValue = gs.shake
            renderTick.intValue++
        }
        // Rate 0.5 plays the sound at half speed, lower and longer.
        if (gs.playGameOver) { soundPool.play(sounds[1], 1f, 1f, 1, 0, 0.5f); gs.playGameOver = false }
        // The session best is stored for the next game before the score is submitted.
        sessionHigh.intValue = maxOf(sessionHigh.intValue, gs.highScore)
        gameOverShown.value = true
        renderTick.intValue++
        submitPinballScoreQuietly(viewModel, gs.score)
    }

    // Taps go to the Box around the canvas, whose handler is keyed on Unit and never restarts. It
    // gets gsRef rather than a PbGs, so it still reaches the new game after a restart.
    Scaffold(
        containerColor = Color(0xFF070B1A),
        topBar = {
            TopAppBar(
                title = { Text("Flipper", color = Color.White, fontWeight = FontWeight.ExtraBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = Color.White) } },
                actions = { with(PinballTopBarActions(renderTick, gsRef, scope, viewModel, showLeaderboard, lbCurrent, lbPrev)) { PinballTopBarContent() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF070B1A), actionIconContentColor = Color.White)
            )
        }
    ) { padding ->
        Box(
            Modifier.fillMaxSize().padding(padding)
                .onSizeChanged { canvasSize.value = Size(it.width.toFloat(), it.height.toFloat()) }
                .pointerInput(Unit) { awaitPointerEventScope { handlePinballPointers(gsRef) } },
            contentAlignment = Alignment.Center
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Reading renderTick in the draw block ties the redraw to each loop frame.
                renderTick.intValue
                val gs = gsRef.value
                // The largest scale at which the whole table fits. Example: a 1080 × 1500 px area
                // gives min(2.57, 2.14) = 2.14, so the table is centred horizontally with space at
                // the sides.
                val s = minOf(size.width / PB_W, size.height / PB_H)
                val shake = shownShake.floatValue
                withTransform({
                    // The shake offset is in pixels, since translate comes before scale. It is
                    // random within ±shake/2 on each frame while shake exceeds 0.5.
                    translate((size.width - PB_W * s) / 2 + (if (shake > 0.5f) Random.nextFloat() * shake - shake / 2 else 0f), (size.height - PB_H * s) / 2)
                    scale(s, s, pivot = Offset.Zero)
                }) {
                    drawRect(Color(0xFF0D1433).copy(alpha = 1f), size = Size(PB_W, PB_H))
                    if (gs.surge > 0.05f) drawRect(PB_PLASMA.copy(alpha = gs.surge * 0.15f), size = Size(PB_W, PB_H))
                    // Drawn 4 units wide, matching the 2-unit thickness on each side used in
                    // collideSegment.
                    PB_WALLS.forEach { w -> drawLine(Color(0xFF5C6BC0), Offset(w[0], w[1]), Offset(w[2], w[3]), 4f, StrokeCap.Round) }
                    gs.slings.forEach { sl ->
                        val p = Path().apply { moveTo(sl.ax, sl.ay); lineTo(sl.bx, sl.by); lineTo(sl.cx, sl.cy); close() }
                        drawPath(p, Color(0xFF26C6DA).copy(alpha = 0.4f + sl.flash * 0.6f))
                    }
                    gs.bumpers.forEach { bu ->
                        drawCircle(if (bu.big) Color(0xFFE53935) else Color(0xFFFF9800), bu.r, Offset(bu.x, bu.y))
                        drawCircle(Color.White.copy(alpha = 0.3f + bu.flash * 0.7f), bu.r * 0.55f, Offset(bu.x, bu.y))
                    }
                    gs.orbs.forEach { o -> drawCircle(PB_PLASMA.copy(alpha = 0.5f + o.flash * 0.5f), o.r, Offset(o.x, o.y)) }
                    gs.hearts.forEach { h -> drawCircle(Color(0xFFE91E63).copy(alpha = if (h.alive) 0.9f else 0.15f + h.hit * 0.5f), h.r, Offset(h.x, h.y)) }
                    drawCircle(Color(0xFF7C4DFF), gs.laserR, Offset(gs.laserX, gs.laserY))
                    // Starts at 12 o'clock and sweeps 360° × laserCharge clockwise, 5 units
                    // outside the target.
                    drawArc(PB_GOLD, -90f, 360f * gs.laserCharge, false, Offset(gs.laserX - gs.laserR - 5, gs.laserY - gs.laserR - 5), Size((gs.laserR + 5) * 2, (gs.laserR + 5) * 2), style = Stroke(4f))
                    // The ring grows from laserR to laserR + 200 while laserRing fades from 1.
                    if (gs.laserRing > 0.05f) drawCircle(PB_PLASMA.copy(alpha = gs.laserRing), gs.laserR + (1 - gs.laserRing) * 200f, Offset(gs.laserX, gs.laserY), style = Stroke(3f))
                    drawCircle(Color.Black, gs.pocket.r, Offset(gs.pocket.x, gs.pocket.y))
                    drawCircle(PB_GOLD, gs.pocket.r, Offset(gs.pocket.x, gs.pocket.y), style = Stroke(2f))
                    listOf(gs.flipL, gs.flipR, gs.flipL2).forEach { f ->
                        drawLine(PB_GOLD, Offset(f.px, f.py), Offset(f.tipX(), f.tipY()), f.w, StrokeCap.Round)
                    }
                    // The plunger block sits 10 below the lane rest spot and moves down by 20 ×
                    // plungerPower.
                    drawRect(Color(0xFF424242), Offset(388f, LANE_Y + 10f + gs.plungerPower * 20f), Size(20f, 20f))
                    gs.balls.forEach { b ->
                        b.trail.forEachIndexed { i, p -> drawCircle(Color.White.copy(alpha = i / 20f), b.r * 0.7f, p) }
                        drawCircle(Color(0xFFE0E0E0), b.r, Offset(b.x, b.y))
                    }
                    gs.particles.forEach { drawCircle(it.color.copy(alpha = it.life.coerceIn(0f, 1f)), 2.5f, Offset(it.x, it.y)) }
                }
            }
            val gs = gsRef.value
            // Read here too, so the lives, message and panel recompose each frame.
            renderTick.intValue
            Row(Modifier.align(Alignment.TopStart).padding(8.dp)) {
                // Clamped because String.repeat throws on a negative count.
                Text("♥".repeat(gs.lives.coerceAtLeast(0)), color = Color(0xFFE91E63))
            }
            // step clears the message to an empty string when its timer runs out.
            if (gs.message.isNotEmpty()) {
                Text(gs.message, color = PB_GOLD, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.align(Alignment.Center))
            }
            if (gameOverShown.value) {
                Column(Modifier.background(Color(0xE6000000)), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The panel receives restartTrigger and sessionHigh for a new game, and the
                    // leaderboard state for the dialog.
                    PinballGameOverContent(gs, scope, viewModel, sessionHigh, restartTrigger, showLeaderboard, lbCurrent, lbPrev)
                }
            }
        }
    }

    // The current month always has a heading and shows a placeholder when empty; the previous
    // month appears only when it has entries. The 420 dp height cap keeps long lists scrolling
    // inside the dialog.
    if (showLeaderboard.value) {
        AlertDialog(
            onDismissRequest = { showLeaderboard.value = false },
            confirmButton = { TextButton(onClick = { showLeaderboard.value = false }) { Text("Schließen") } },
            title = { Text("Flipper-Rangliste") },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    item { Text("Dieser Monat", fontWeight = FontWeight.Bold) }
                    if (lbCurrent.value.isEmpty()) item { Text("Noch keine Einträge") }
                    items(lbCurrent.value) { PinballRankRow(it) }
                    if (lbPrev.value.isNotEmpty()) {
                        item { Text("Vormonat", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp)) }
                        items(lbPrev.value) { PinballRankRow(it) }
                    }
                }
            }
        )
    }
}

@Composable
private fun PinballRankRow(e: PinballLeaderboardEntry) {
    // Rank sits in a fixed 36 dp column, the name takes the remaining width, and the score comes
    // last.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text("${e.rank}.", fontWeight = FontWeight.Bold, modifier = Modifier.width(36.dp))
        Text(e.username, modifier = Modifier.weight(1f))
        Text("${e.score}")
    }
}
