/*
 * Runs a tilt-controlled ball game as a Compose screen: device gravity readings become platform
 * angles, and the platforms steer a falling ball into a glass that slides along the bottom. A ball
 * scores by staying inside the glass for 500 ms. TiltNDropScreen keeps all state in remembered
 * holders and runs a set of LaunchedEffects for calibration, angle polling, the lobby handshake,
 * the phase timer and a per-ball physics loop; that loop calls tndGetPlatforms and tndStep about
 * every 16 ms. In two-player games the host simulates and sends ball state to the client, and each
 * side sends its own tilt angle. Calibration has to finish before any ball starts, and drawing
 * rebuilds the same platform layout from the current angles.
 */
package com.pellavio.app.ui.screens

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.saveGameSession
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import timber.log.Timber

// ─── Physics Constants ────────────────────────────────────────────────────────

private const val TND_GAME_DURATION_S    = 180       // 3 minuten speeltijd per ronde
private const val TND_CALIB_DURATION_MS  = 2_000L
private const val TND_DEADZONE_DEG       = 2f
private const val TND_MAX_ANGLE_DEG      = 60f
/**
 * A wall hit at 10 px per step leaves at 6.2. Hits on the glass floor are halved again, so they
 * leave at 3.1.
 */
private const val TND_RESTITUTION        = 0.62f
/**
 * Only horizontal speed decays, once per step: after 100 steps (about 1.6 s at 16 ms) it is
 * 0.996^100 ≈ 0.67 of its start value.
 */
private const val TND_FRICTION           = 0.996f

// ─── Level Platform Layouts ───────────────────────────────────────────────────
// Each layout is a list of TndPlatform positioned as fractions of the screen size.

private fun tndGetPlatforms(
    W: Float, H: Float, p1Angle: Float, p2Angle: Float, levelNum: Int
): List<TndPlatform> {
    // levelNum 1 gives six platforms, and any other value (here the layout 0) gives the
    // five-segment level. Positions scale with W and H, so every screen size gets the same
    // proportions. The boolean is true exactly where p2Angle is used, and drawing picks the pink
    // tiles by that flag.
    return if (levelNum == 1) {
        // ── Level 1: large top perches + middle plank + two boxes ──
        val topY = H * 0.35f
        // This value is the platform's full length, because collision and drawing both halve
        // plat.width: 0.18 × 360 = 64.8 px.
        val topHalf = W * 0.18f       // ~64px in 360px screen
        val midPlankHalf = W * 0.27f  // ~97px
        // Index 3 is the wide middle plank, 0.5 W long and driven by p1Angle. The three top
        // perches all follow p2Angle.
        listOf(
            TndPlatform(W * 0.15f, topY, topHalf,       p2Angle, true),
            TndPlatform(W * 0.50f, topY, topHalf,       p2Angle, true),
            TndPlatform(W * 0.85f, topY, topHalf,       p2Angle, true),
            TndPlatform(W * 0.50f, H * 0.53f, W * 0.50f, p1Angle, false),
            // Side boxes low on the screen
            TndPlatform(W * 0.22f, H * 0.75f, midPlankHalf, p2Angle, true),
            TndPlatform(W * 0.78f, H * 0.75f, midPlankHalf, p1Angle, false),
        )
    } else {
        // ── Level 2: tilted staircase-rompbaan ──
        val segHalf = W * 0.27f  // ~97px in 360px screen
        // The left and right segments sit at 22% and 78% of the width, so at W = 360 their centres
        // are 79.2 px and 280.8 px.
        val leftPct  = W * 0.22f
        val rightPct = W * 0.78f
        // Five segments in three rows
        listOf(
            TndPlatform(leftPct,       H * 0.42f, segHalf, p2Angle, true),
            TndPlatform(rightPct,      H * 0.42f, segHalf, p1Angle, false),
            TndPlatform(W * 0.50f,     H * 0.60f, segHalf, p1Angle, false),
            TndPlatform(leftPct,       H * 0.78f, segHalf, p1Angle, false),
            TndPlatform(rightPct,      H * 0.78f, segHalf, p2Angle, true),
        )
    }
}

// ─── Physics Update ───────────────────────────────────────────────────────────

private fun tndStep(
    s: TndPhysics, W: Float, H: Float,
    platforms: List<TndPlatform>,
    glassSpeed: Float,
    dtMs: Long = 16L
): TndPhysics {
    // The state is returned unchanged before initialisation and after SCORED or MISSED. So the
    // glass also freezes once a ball is decided, until the loop builds a fresh TndPhysics.
    if (!s.initialized || s.ballState != TndBallState.PLAYING) return s

    // The ball radius matches ballR in the Canvas (w × 0.028), so a 360-px canvas gives about 10
    // px.
    val br = W * 0.028f

    // Speeds are in pixels per step, not per millisecond. Friction and gravity are applied once
    // per call whatever dtMs is; dtMs feeds only the in-glass timer.
    var bx = s.bx; var by = s.by
    var bvx = s.bvx * TND_FRICTION
    // Gravity adds 0.026% of the height per step: at H = 800 that is 0.208 px, so after 60 steps
    // bvy has grown by about 12.5 px per step.
    var bvy = s.bvy + H * 0.00026f

    // Velocity is updated before position (semi-implicit Euler), so this step's gravity already
    // moves the ball.
    bx += bvx; by += bvy
    var bounced = false

    // Wall bounces
    if (bx - br < 0f) { bx = br; bvx = Math.abs(bvx) * TND_RESTITUTION; bounced = true }
    // The abs() makes the reflected speed always point away from the wall, even if clamping runs
    // while the ball is already moving inward.
    if (bx + br > W)  { bx = W - br; bvx = -Math.abs(bvx) * TND_RESTITUTION; bounced = true }

    // Platform collisions
    for (plat in platforms) {
        // Platforms are tested one after another on the already corrected position, so one step
        // can bounce off several platforms. A null result leaves the ball untouched.
        val r = tndPlatCollision(bx, by, bvx, bvy, br, plat) ?: continue
        bx = r[0]; by = r[1]; bvx = r[2]; bvy = r[3]; bounced = true
    }

    // Glass wall collision
    val glH = H * 0.075f
    val hw = W * 0.075f
    val wallT = Math.max(7f, W * 0.009f)
    val wl = s.glassCx - hw; val wr = s.glassCx + hw
    val wt = s.glassCy - glH / 2f; val wb = s.glassCy + glH / 2f

    // Wall tests run only while the ball overlaps the glass's vertical band, from its rim down to
    // one radius below its floor.
    if (by + br > wt && by - br < wb + br) {
        // Any overlap with the left wall while the centre is left of the glass centre puts the
        // ball just inside that wall's inner face and sends it rightward at 62% speed.
        if (bx - br < wl + wallT && bx > wl - br && bx < s.glassCx) {
            bx = wl + wallT + br; bvx = Math.abs(bvx) * TND_RESTITUTION; bounced = true
        }
        // Mirror of the left-wall case: the ball is put just inside the right wall and sent
        // leftward.
        if (bx + br > wr - wallT && bx < wr + br && bx > s.glassCx) {
            bx = wr - wallT - br; bvx = -Math.abs(bvx) * TND_RESTITUTION; bounced = true
        }
        // A floor hit between the inner wall faces rests the ball on the floor and reverses bvy at
        // 0.62 × 0.5: falling at 4 px per step gives −1.24.
        if (by + br > wb - wallT && by - br < wb + wallT * 2f && bx > wl + wallT && bx < wr - wallT) {
            by = wb - wallT - br; bvy = -Math.abs(bvy) * TND_RESTITUTION * 0.5f; bounced = true
        }
    }

    // 500ms-rule: timeInGlass accumulates only while ball is inside the glass walls
    val inPocket = bx > wl + wallT && bx < wr - wallT && by > wt && by < wb - wallT
    // Any step outside the pocket resets the timer to 0. The caller clamps dt to 1..50 ms, so at
    // 16 ms steps about 32 steps in a row are needed.
    val newTimeInGlass = if (inPocket) s.timeInGlassMs + dtMs else 0L

    // SCORED is checked before MISSED. A miss needs the centre more than two radii below the
    // bottom edge, e.g. by > 820 when H = 800 and br = 10.
    val newBallState = when {
        newTimeInGlass >= 500L -> TndBallState.SCORED
        by > H + br * 2f -> TndBallState.MISSED
        else -> s.ballState
    }

    // Glass moves left-right and turns around at a margin from the screen edges
    val minX = hw + W * 0.05f
    val maxX = W - minX
    // glassSpeed is in pixels per step; the loop passes W × 0.007 or W × 0.004, i.e. 2.52 or 1.44
    // px at W = 360.
    var newCx = if (s.glassDirRight) s.glassCx + glassSpeed else s.glassCx - glassSpeed
    var newDir = s.glassDirRight

    // Past either limit the glass is clamped to the limit and its direction flips, so it
    // ping-pongs: at 2.52 px per step one 270-px sweep takes about 107 steps.
    if (newCx > maxX) {
        newDir = false
        newCx = maxX
    }
    if (newCx < minX) {
        newDir = true
        newCx = minX
    }

    // justBounced is true only for the step that had a contact. The sound code reads it right
    // after each step and, on the client, from each received update.
    return s.copy(
        bx = bx, by = by, bvx = bvx, bvy = bvy,
        glassCx = newCx, glassDirRight = newDir,
        ballState = newBallState, justBounced = bounced,
        timeInGlassMs = newTimeInGlass
    )
}

/**
 * Collision of the ball with a platform treated as a rotated line segment.
 * Returns [newBx, newBy, newBvx, newBvy] or null if no collision.
 */
private fun tndPlatCollision(
    bx: Float, by: Float, bvx: Float, bvy: Float, br: Float, plat: TndPlatform
): FloatArray? {
    // Positive angles lower the right end, because screen y grows downward. This matches the
    // clockwise rotate() used to draw the same platform.
    val rad = (plat.angleDeg * PI / 180.0).toFloat()
    val cosA = cos(rad); val sinA = sin(rad)
    val hw = plat.width / 2f
    // The endpoints lie half a length on each side of the centre along the rotated direction.
    val ax = plat.cx - cosA * hw; val ay = plat.cy - sinA * hw
    val bx2 = plat.cx + cosA * hw; val by2 = plat.cy + sinA * hw

    val dx = bx2 - ax; val dy = by2 - ay
    val lenSq = dx * dx + dy * dy
    // A zero-length segment would divide by zero in the projection, so it never collides.
    if (lenSq < 1e-6f) return null

    // t projects the ball centre onto the segment. Clamping it to 0..1 makes the ends act like
    // rounded caps.
    var t = ((bx - ax) * dx + (by - ay) * dy) / lenSq
    t = t.coerceIn(0f, 1f)

    val cpx = ax + t * dx; val cpy = ay + t * dy
    val rx = bx - cpx; val ry = by - cpy
    val dist = sqrt(rx * rx + ry * ry)
    // Contact allows 1 px of slack beyond the radius. A centre exactly on the line gives no usable
    // normal and is skipped.
    if (dist >= br + 1f || dist < 1e-6f) return null

    // The normal points from the closest segment point toward the ball, so it faces the side the
    // ball is on.
    val nx = rx / dist; val ny = ry / dist
    val dot = bvx * nx + bvy * ny
    if (dot > 0f) return null // moving away — prevent double bounce

    // The ball is put 0.5 px beyond touching distance, so the next step starts clear of the
    // segment.
    val minDist = br + 0.5f
    // Subtracting 1.62 × dot leaves −0.62 of the normal speed and keeps the tangential part, the
    // same as TND_RESTITUTION. On a flat plank falling at bvy 5, dot = −5 and the new bvy is 5 −
    // 8.1 = −3.1.
    val dotBoost = 1.62f
    return floatArrayOf(
        cpx + nx * (minDist), cpy + ny * (minDist),
        bvx - dotBoost * dot * nx, bvy - dotBoost * dot * ny
    )
}

// ─── Draw Helpers ─────────────────────────────────────────────────────────────

/** Draw a tiled platform rotated around its center. */
private fun DrawScope.tndDrawTiledPlatform(
    plat: TndPlatform,
    platH: Float,
    tiles: TndPlatformTiles,
    useLonger: Boolean
) {
    // Draws three slices: each end cap is scaled to height platH keeping its aspect ratio, and the
    // middle tile stretches over the rest. A 32×64 cap at platH 20 becomes 10 px wide; a 65-px
    // platform then gets a 45-px middle.
    val hw = plat.width / 2f
    val x0 = plat.cx - hw; val y0 = plat.cy - platH / 2f
    // The only call in this screen passes false, so the centre tile is the one drawn there.
    val midSrc = if (useLonger) tiles.longer else tiles.center

    val leftDstW = (tiles.left.width * platH / tiles.left.height).coerceAtLeast(1f)
    val rightDstW = (tiles.right.width * platH / tiles.right.height).coerceAtLeast(1f)
    // If the two caps are wider than the platform, the middle is skipped and the caps alone are
    // drawn.
    val midDstW = (plat.width - leftDstW - rightDstW).coerceAtLeast(0f)

    // Rotation about the platform centre by angleDeg uses the same pivot and sign as
    // tndPlatCollision, so the drawn plank lies on the collision segment.
    rotate(degrees = plat.angleDeg, pivot = Offset(plat.cx, plat.cy)) {
        drawImage(tiles.left,  dstOffset = IntOffset(x0.toInt(), y0.toInt()), dstSize = IntSize(leftDstW.toInt().coerceAtLeast(1), platH.toInt().coerceAtLeast(1)), alpha = 1f)
        if (midDstW > 0f) drawImage(midSrc,         dstOffset = IntOffset((x0 + leftDstW).toInt(), y0.toInt()), dstSize = IntSize(midDstW.toInt().coerceAtLeast(1), platH.toInt().coerceAtLeast(1)), alpha = 1f)
        drawImage(tiles.right, dstOffset = IntOffset((x0 + leftDstW + midDstW).toInt(), y0.toInt()), dstSize = IntSize(rightDstW.toInt().coerceAtLeast(1), platH.toInt().coerceAtLeast(1)), alpha = 1f)
    }
}

/** Draw a tiled glass with open top (U-shape facing upward). */
private fun DrawScope.tndDrawGlass(
    cx: Float, cy: Float,
    halfW: Float, glH: Float,
    wallT: Float,
    tiles: TndGlassTiles,
    alpha: Float
) {
    // Draws the U-shaped glass with no top. Its box is cx ± halfW by cy ± glH/2, the same box
    // tndStep collides with when given equal values.
    val x0 = cx - halfW; val x1 = cx + halfW
    val y0 = cy - glH / 2f; val y1 = cy + glH / 2f

    // Each bottom-corner tile is scaled to wallT wide keeping its aspect ratio. The upper wall
    // tile stretches over the remaining height.
    val leftBotH  = (tiles.leftBottom.height  * wallT / tiles.leftBottom.width ).coerceAtLeast(1f)
    val rightBotH = (tiles.rightBottom.height * wallT / tiles.rightBottom.width).coerceAtLeast(1f)
    val leftMidH  = (y1 - y0 - leftBotH).coerceAtLeast(0f)
    val rightMidH = (y1 - y0 - rightBotH).coerceAtLeast(0f)
    val wT = wallT.toInt().coerceAtLeast(1)

    if (leftMidH > 0f)
        drawImage(tiles.leftUp, dstOffset = IntOffset(x0.toInt(), y0.toInt()), dstSize = IntSize(wT, leftMidH.toInt().coerceAtLeast(1)), alpha = alpha)
    drawImage(tiles.leftBottom,  dstOffset = IntOffset(x0.toInt(), (y0 + leftMidH).toInt()), dstSize = IntSize(wT, leftBotH.toInt().coerceAtLeast(1)), alpha = alpha)

    if (rightMidH > 0f)
        drawImage(tiles.rightUp, dstOffset = IntOffset((x1 - wallT).toInt(), y0.toInt()), dstSize = IntSize(wT, rightMidH.toInt().coerceAtLeast(1)), alpha = alpha)
    drawImage(tiles.rightBottom, dstOffset = IntOffset((x1 - wallT).toInt(), (y0 + rightMidH).toInt()), dstSize = IntSize(wT, rightBotH.toInt().coerceAtLeast(1)), alpha = alpha)

    // The floor strip fills the inside width between the walls and is wallT high: at halfW 27 and
    // wallT 7 it is 40 px wide.
    val bw = (x1 - x0 - 2f * wallT).toInt().coerceAtLeast(1)
    drawImage(tiles.longerBottom, dstOffset = IntOffset((x0 + wallT).toInt(), (y1 - wallT).toInt()), dstSize = IntSize(bw, wT), alpha = alpha)
}

@Composable
internal fun TndStatusDot(color: Color, size: Dp = 10.dp) {
    // Draws a filled circle of the given colour, 10 dp across unless another size is passed.
    Box(Modifier.size(size).background(color, CircleShape))
}

/** Neon colours of the game screen (ARGB), drawn on its near-black background. */
private object SafeChatTheme {
    const val PrimaryLight = 0xFFB39DFF
    const val SecondaryLight = 0xFF80DEEA
    const val TextSecondary = 0xFFB0B3C6
}

/**
 * Leaves the game through [onNavigateBack]. In a two-player game the partner learns of it first
 * through "tnd_partner_left", which ends their game as "partner left"; during play this side's
 * final score goes before it. If the partner's final score has already arrived, their game is over
 * and nothing more is sent. Solo play and a finished game just leave.
 */
private fun handleBackPress(
    soloMode: Boolean,
    viewModel: MainViewModel,
    partnerId: String,
    partnerName: String,
    onNavigateBack: () -> Unit,
    multiPhase: MutableState<TndMultiPhase>,
    intentionalLeaving: MutableState<Boolean>,
    physics: MutableState<TndPhysics>,
    partnerFinalScore: MutableIntState,
    myName: String
) {
    // Set before anything is sent, so whoever watches the flag knows this leave was on purpose.
    intentionalLeaving.value = true
    // Solo play sends nothing and goes straight to navigation.
    if (!soloMode) {
        when (multiPhase.value) {
            TndMultiPhase.WAITING, TndMultiPhase.COUNTDOWN ->
                viewModel.sendGameWsMessage("tnd_partner_left", partnerId, mapOf("name" to myName))
            // A non-negative partnerFinalScore means the partner's tnd_final_score arrived; −1 is
            // the not-yet-received sentinel.
            TndMultiPhase.PLAYING -> if (partnerFinalScore.intValue < 0) {
                viewModel.sendGameWsMessage("tnd_final_score", partnerId, mapOf("score" to physics.value.score))
                viewModel.sendGameWsMessage("tnd_partner_left", partnerId, mapOf("name" to myName))
            }
            else -> {}
        }
        Timber.tag("TND").d("Tilt N Drop mit $partnerName verlassen (Phase ${multiPhase.value})")
    }
    // Navigation happens in every phase, including GAME_OVER, where nothing is sent.
    onNavigateBack()
}

/**
 * Hosts the whole game. An empty partnerId means solo play. In two-player games isHost decides who
 * runs the physics, picks the level and steers the turquoise (P1) platforms; the other side steers
 * the pink (P2) ones. All state lives in remembered holders, so it survives recomposition but not
 * leaving the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TiltNDropScreen(
    viewModel: MainViewModel,
    partnerId: String,
    partnerName: String,
    isHost: Boolean,
    onNavigateBack: () -> Unit
) {
    val context      = LocalContext.current
    val density      = LocalDensity.current
    val soloMode     = partnerId.isEmpty()
    val currentUser  by viewModel.currentUser.collectAsState()
    // The name goes into ready and leave messages and onto the score screen.
    val name         = currentUser?.name ?: "Du"
    val keepScreenOn = LocalView.current
    // The screen stays on while this screen is shown and the flag is cleared on dispose. The cast
    // requires the view's context to be an Activity.
    DisposableEffect(Unit) {
        val window = (keepScreenOn.context as Activity).window
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    // ── Tile bitmaps (loaded once) ────────────────────────────────────────────
    val platTuerkise = remember(context) {
        TndPlatformTiles(
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_platform_tuerkise_left).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_platform_tuerkise_center).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_platform_tuerkise_longer).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_platform_tuerkise_right).asImageBitmap()
        )
    }
    // The pink set is drawn for platforms flagged isP2, the turquoise set for the rest.
    val platPink = remember(context) {
        TndPlatformTiles(
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_platform_pink_left).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_platform_pink_center).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_platform_pink_longerr).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_platform_pink_right).asImageBitmap()
        )
    }

    val glasTuerkise = remember(context) {
        TndGlassTiles(
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_glas_tuerkise_left_up).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_glas_tuerkise_left_bottom).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_glas_tuerkise_right_up).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_glas_tuerkise_right_bottom).asImageBitmap(),
            BitmapFactory.decodeResource(context.resources, R.drawable.tiles_glas_tuerkise_longer_bottom).asImageBitmap()
        )
    }
    // ── SoundPool für Ball-Sounds ─────────────────────────────────────────────
    val soundsLoaded = remember { mutableIntStateOf(0) }
    // At most four sound streams play at once. The listener counts loads that finish with status
    // 0.
    val soundPool = remember {
        SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
            .also { sp ->
                sp.setOnLoadCompleteListener { _, _, status -> if (status == 0) soundsLoaded.intValue++ }
            }
    }
    // load() returns the id later used by play(); play is attempted only for ids above 0.
    val soundBounceId = remember { soundPool.load(context, R.raw.ball_bounce,   1) }
    val soundScoredId = remember { soundPool.load(context, R.raw.ball_in_glas,  1) }
    // The pool is released when the screen leaves composition, so no sound can play afterwards.
    DisposableEffect(soundPool) { onDispose { soundPool.release() } }

    // ── Multiplayer state ─────────────────────────────────────────────────────
    val multiPhase          = remember { mutableStateOf(if (soloMode) TndMultiPhase.PLAYING else TndMultiPhase.WAITING) }
    val countdown           = remember { mutableIntStateOf(5) }
    val declineMsg          = remember { mutableStateOf("") }
    val localReady          = remember { mutableStateOf(false) }
    val partnerReady        = remember { mutableStateOf(false) }
    val partnerConnected    = remember { mutableStateOf(false) }
    // Seconds left in the round: the PLAYING timer counts it down and the score screen derives the
    // play time from it.
    val gameTime            = remember { mutableIntStateOf(180) }  // 3 Min Time-Limit
    // −1 marks "partner's final score not received"; any value ≥ 0 shows the partner's score on
    // the result screen.
    val partnerFinalScore   = remember { mutableIntStateOf(-1) }
    // Picks which text the GAME_OVER overlay shows.
    val endReason           = remember { mutableStateOf(TndEndReason.SOLO) }
    val intentionalLeaving   = remember { mutableStateOf(false) }

    // ── Neige-Integration: Kalibrierung & Neigungswinkel ─────────────────────
    val sensorHolder        = remember { TndSensorHolder() }
    val calibPrepCountdown  = remember { mutableIntStateOf(5) }
    val calibInMeasure      = remember { mutableStateOf(false) }
    val calibDone           = remember { mutableStateOf(false) }
    val calibProgress       = remember { mutableFloatStateOf(0f) }
    // A one-element array is used as a mutable box: calibration writes it, and the polling and
    // physics loops read it without recomposition.
    val zeroOffsetRef       = remember { floatArrayOf(0f) }
    val tiltAngle           = remember { mutableFloatStateOf(0f) }
    // Last angle received through tnd_angle. It feeds the partner's platforms in drawing and, on
    // the host, in physics.
    val partnerTiltAngle    = remember { mutableFloatStateOf(0f) }

    // ── Spielzustand ─────────────────────────────────────────────────────────
    val layout      = remember { mutableIntStateOf(0) }
    // Stays 0 until the first non-zero measure; physics does not start while either side is 0.
    val canvasW     = remember { mutableFloatStateOf(0f) }
    val canvasH     = remember { mutableFloatStateOf(0f) }
    // Each step stores a whole new TndPhysics, which triggers a redraw of the Canvas.
    val physics     = remember { mutableStateOf(TndPhysics()) }
    // Each increment starts a new ball, because it keys the physics loop, and shows as the "R"
    // counter.
    val roundNum    = remember { mutableIntStateOf(0) }

    // ── Derived state ─────────────────────────────────────────────────────────
    val px20     = with(density) { 20.dp.toPx() }

    // ── Derived ───────────────────────────────────────────────────────────────
    val phase = multiPhase.value

    // P1-Plattform: eigener Winkel bei Solo oder Host, sonst Partner-Winkel
    // P2-Plattform: eigener Winkel bei Solo oder Client, sonst Partner-Winkel
    val p1Angle = if (soloMode || isHost) tiltAngle.floatValue else partnerTiltAngle.floatValue
    val p2Angle = if (soloMode || !isHost) tiltAngle.floatValue else partnerTiltAngle.floatValue

    // ── 1. Sensor-Registrierung ───────────────────────────────────────────────
    DisposableEffect(context) {
        // The gravity sensor is preferred and the raw accelerometer is the fallback. With neither,
        // no listener is registered and gx and gy keep their initial values.
        val hw  = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = hw.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: hw.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Only x and y are kept, because the roll is atan2(gx, −gy).
                sensorHolder.gx = event.values[0]
                sensorHolder.gy = event.values[1]
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sensor?.let { hw.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
        onDispose { hw.unregisterListener(listener) }
    }

    // ── 2. „Übt gerade" an den Partner senden ────────────────────────────────
    LaunchedEffect(Unit) {
        // Sent once on entering; the receiving side marks the partner as connected.
        if (!soloMode) viewModel.sendGameWsMessage("tnd_player_practicing", partnerId, emptyMap())
    }

    // ── 3. Kalibrierung ───────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // A 5-second prep count is shown as 5..1 before measuring starts; leaving the screen
        // cancels it.
        for (i in 5 downTo 1) {
            if (!isActive) return@LaunchedEffect
            calibPrepCountdown.intValue = i; delay(1000)
        }
        calibPrepCountdown.intValue = 0
        calibInMeasure.value = true
        // Samples the roll about every 33 ms for 2 s, roughly 60 samples, and advances the
        // progress bar by elapsed time.
        val durationMs = 2000L; val stepMs = 33L
        val samples = mutableListOf<Float>()
        val t0 = System.currentTimeMillis()
        while (isActive) {
            val elapsed = System.currentTimeMillis() - t0
            if (elapsed >= durationMs) break
            val roll = Math.toDegrees(atan2(sensorHolder.gx.toDouble(), -sensorHolder.gy.toDouble())).toFloat()
            samples.add(roll); calibProgress.floatValue = (elapsed.toFloat() / durationMs).coerceIn(0f, 1f)
            delay(stepMs)
        }
        // Uses the circular mean, atan2 of summed sines and cosines, so readings around ±180° do
        // not cancel: 179° and −179° average to 180°, not 0°. With no samples the offset is 0.
        zeroOffsetRef[0] = if (samples.isNotEmpty()) Math.toDegrees(atan2(
            samples.sumOf { sin(Math.toRadians(it.toDouble())) },
            samples.sumOf { cos(Math.toRadians(it.toDouble())) }
        )).toFloat() else 0f
        // calibDone starts the angle-polling effect and releases the physics loop waiting for
        // calibration.
        calibProgress.floatValue = 1f; calibInMeasure.value = false; calibDone.value = true
    }

    // ── 4. Angle-Polling — schickt eigenen Winkel an Partner ─────────────────
    LaunchedEffect(calibDone.value) {
        if (!calibDone.value) return@LaunchedEffect
        var tick = 0
        while (isActive) {
            delay(16)
            val roll = Math.toDegrees(atan2(sensorHolder.gx.toDouble(), -sensorHolder.gy.toDouble())).toFloat()
            // Wraps roll minus offset into [−180, 180): for roll −179 and offset 179, (−358 + 540)
            // % 360 − 180 = 2. Adding 540 keeps the left side positive, because the difference is
            // never below −360.
            val raw  = ((roll - zeroOffsetRef[0] + 540f) % 360f) - 180f
            // Tilt under 2° counts as level. Beyond that the gain is 2.8, then clamped to ±60: raw
            // 10 gives 28, raw 25 gives 70 and then 60.
            val dz   = if (abs(raw) < 2f) 0f else raw * 2.8f
            tiltAngle.floatValue = dz.coerceIn(-60f, 60f)

            // Neigungswinkel zum Partner senden (alle 6 Ticks ≈ 100ms)
            if (!soloMode && ++tick >= 6) {
                tick = 0
                // Sends the clamped display angle; the partner stores it as partnerTiltAngle.
                viewModel.sendGameWsMessage("tnd_angle", partnerId,
                    mapOf("angle" to tiltAngle.floatValue))
            }
        }
    }

    // ── 5. Beide bereit → Host startet ───────────────────────────────────────
    LaunchedEffect(localReady.value, partnerReady.value) {
        // Only the host starts, and only from WAITING, so once COUNTDOWN begins a repeat trigger
        // sends nothing. The random layout is sent so both sides build the same level.
        if (!soloMode && isHost && localReady.value && partnerReady.value && multiPhase.value == TndMultiPhase.WAITING) {
            val lay = Random.nextInt(2)
            layout.intValue = lay
            viewModel.sendGameWsMessage("tnd_start_game", partnerId, mapOf("layout" to lay))
            multiPhase.value = TndMultiPhase.COUNTDOWN
        }
    }

    // ── 5. Partner-Events via SharedFlow ─────────────────────────────────────
    LaunchedEffect(Unit) {
        // Collects for the screen's whole life. In solo play every event is dropped.
        viewModel.incomingGameEvent.collect { event ->
            if (soloMode) return@collect
            when (event.type) {
                // Lobby: Partner übt, wartet oder steckt bereit
                "tnd_player_practicing" -> partnerConnected.value = true
                "tnd_player_waiting"    -> partnerConnected.value = true
                "tnd_player_ready"      -> {
                    partnerConnected.value = true
                    partnerReady.value     = true
                }
                "tnd_partner_left" -> {
                    // Partner hat App/Verbindung verloren → Spiel beenden
                    endReason.value = TndEndReason.PARTNER_LEFT
                    multiPhase.value = TndMultiPhase.GAME_OVER
                }
                "tnd_angle" -> {
                    // A missing or non-numeric angle leaves the last partner angle in place.
                    val angle = (event.payload["angle"] as? Number)?.toFloat() ?: return@collect
                    partnerTiltAngle.floatValue = angle
                }
                "tnd_start_game" -> {
                    // Without a layout value the client falls back to layout 0.
                    layout.intValue = (event.payload["layout"] as? Number)?.toInt() ?: 0
                    multiPhase.value = TndMultiPhase.COUNTDOWN
                }
                "tnd_ball" -> {
                    // Ballzustand vom Host übernehmen
                    val p = physics.value
                    // Each field is taken from the message only if present with the right type,
                    // otherwise the old value stays. The short keys must match those sent by the
                    // physics loop.
                    val bs = (event.payload["bs"] as? Number)?.toInt()
                    physics.value = p.copy(
                        bx = (event.payload["bx"] as? Number)?.toFloat() ?: p.bx,
                        by = (event.payload["by"] as? Number)?.toFloat() ?: p.by,
                        bvx = (event.payload["bvx"] as? Number)?.toFloat() ?: p.bvx,
                        bvy = (event.payload["bvy"] as? Number)?.toFloat() ?: p.bvy,
                        glassCx = (event.payload["gcx"] as? Number)?.toFloat() ?: p.glassCx,
                        glassDirRight = event.payload["gdr"] as? Boolean ?: p.glassDirRight,
                        ballState = bs?.let { TndBallState.entries.getOrNull(it) } ?: p.ballState,
                        score = (event.payload["sc"] as? Number)?.toInt() ?: p.score,
                        justBounced = event.payload["jb"] as? Boolean ?: p.justBounced
                    )
                }
                "tnd_final_score" -> partnerFinalScore.intValue = (event.payload["score"] as? Number)?.toInt() ?: 0
                "game_end" -> {
                    // Partner hat App verlassen / Spiel beendet → Spiel beenden
                    endReason.value  = TndEndReason.PARTNER_LEFT
                    multiPhase.value = TndMultiPhase.GAME_OVER
                }
                else -> {}
            }
        }
    }

    // ── 6. Spiellogik ─────────────────────────────────────────────────────────
    LaunchedEffect(phase) {
        // Changing phase cancels the previous branch's coroutine, so an unfinished countdown or
        // timer stops.
        when (phase) {
            TndMultiPhase.COUNTDOWN -> {
                countdown.intValue = 5
                // Counts 5 down to 0 once per second; the overlay shows "Los!" at 0.
                repeat(5) { delay(1000); if (isActive) countdown.intValue -= 1 }
                if (isActive) {
                    // The timer is reset, then phase moves to PLAYING before roundNum increments.
                    // So the new ball's loop sees PLAYING and keeps the score.
                    gameTime.intValue    = 180  // Neustart: 3 Min Time-Limit
                    multiPhase.value     = TndMultiPhase.PLAYING
                    roundNum.intValue++
                }
            }
            TndMultiPhase.PLAYING -> {
                // Timer-Countdown — Spiel endet nach 3 Minuten
                while (isActive && gameTime.intValue > 0) {
                    delay(1000)
                    if (!isActive) break
                    gameTime.intValue = (gameTime.intValue - 1).coerceAtLeast(0)
                }
                // If the phase moved on meanwhile (e.g. the partner left), no final score or end
                // message is sent.
                if (!isActive || multiPhase.value != TndMultiPhase.PLAYING) return@LaunchedEffect
                endReason.value = if (soloMode) TndEndReason.SOLO else TndEndReason.TIMER
                val myScore = physics.value.score
                if (!soloMode) {
                    viewModel.sendGameWsMessage("tnd_final_score", partnerId, mapOf("score" to myScore))
                    viewModel.sendGameWsMessage("game_end", partnerId, emptyMap())
                }
                multiPhase.value = TndMultiPhase.GAME_OVER
            }
            // Runs on each entry into GAME_OVER. The saved time is 180 minus the seconds left: a
            // game ended with 100 s left records 80.
            TndMultiPhase.GAME_OVER -> {
                if (!soloMode) {
                    // Score speichern (score*20 = Münzen)
                    viewModel.saveGameSession(
                        1,
                        physics.value.score * 20,
                        180 - gameTime.intValue,   // Spieldauer in Sekunden
                        "win",
                        "tnd",
                        partnerId, partnerName
                    )
                }
            }
            // Waits three seconds with the overlay visible, then leaves the screen.
            TndMultiPhase.PARTNER_DECLINED -> { delay(3000); onNavigateBack() }
            else -> {}
        }
    }

    // ── Physik-Schleife: eine Runde pro Ball ─────────────────────────────────
    val physicsActive = canvasW.floatValue > 0f && canvasH.floatValue > 0f &&
        multiPhase.value in setOf(TndMultiPhase.WAITING, TndMultiPhase.PLAYING) &&
        (multiPhase.value != TndMultiPhase.WAITING || !localReady.value || soloMode)
    // A change of activity or a new round cancels and restarts the loop.
    LaunchedEffect(physicsActive, roundNum.intValue) {
        if (!physicsActive) return@LaunchedEffect
        // Balls start only after calibration, so zeroOffsetRef is set before any angle is used.
        while (isActive && !calibDone.value) delay(50)
        // Practice and solo rounds alternate levels by parity: round 1 uses layout 1, round 2
        // layout 0. A two-player match keeps the agreed layout.
        if (multiPhase.value == TndMultiPhase.WAITING || soloMode) {
            layout.intValue = roundNum.intValue % 2
        }
        val lay = layout.intValue
        // This value goes to tndStep as glassSpeed: at W = 360 it is 2.52 px per step on layout 1
        // and 1.44 on layout 0.
        val gravity = canvasW.floatValue * (if (lay == 1) 0.007f else 0.004f)
        // The score carries over between balls only during PLAYING; practice balls start from 0.
        val startScore = if (multiPhase.value == TndMultiPhase.PLAYING) physics.value.score else 0
        // The glass restarts at the centre, at 88% of the height, and initialized lets tndStep
        // act.
        physics.value = TndPhysics(
            canvasW.floatValue * (Random.nextFloat() * 0.4f + 0.3f),
            canvasH.floatValue * 0.04f,
            (Random.nextFloat() - 0.5f) * canvasW.floatValue * 0.003f,
            glassCx = canvasW.floatValue * 0.5f,
            glassCy = canvasH.floatValue * 0.88f,
            initialized = true,
            score = startScore
        )
        // Starting far off-screen makes the first bounce of each ball always audible.
        val lastSoundPos = floatArrayOf(-9999f, -9999f)
        var lastTime = System.currentTimeMillis()
        var tick = 0
        // Ends when the ball is SCORED or MISSED: from tndStep on host or solo, from received
        // tnd_ball updates on the client.
        while (isActive && physics.value.ballState == TndBallState.PLAYING) {
            delay(16)
            // Nur Solo oder Host rechnen die Physik, der Client bekommt sie per tnd_ball
            if (soloMode || isHost) {
                val now = System.currentTimeMillis()
                // dt is clamped to 1..50 ms and only drives the 500-ms in-glass timer.
                val dt = (now - lastTime).coerceIn(1L, 50L)
                val roll = Math.toDegrees(atan2(sensorHolder.gx.toDouble(), -sensorHolder.gy.toDouble())).toFloat()
                val raw = ((roll - zeroOffsetRef[0] + 540f) % 360f) - 180f
                // The physics uses the same gain of 2.8 as the displayed angle, so raw 10° tilts the
                // simulated platform by 28°, matching what is drawn.
                var ownAngle = (if (abs(raw) < 2f) 0f else raw * 2.8f).coerceIn(-60f, 60f)
                // On the host, P1 follows its own tilt and P2 the partner's last received angle.
                // In solo play both follow the device.
                val a1 = if (!soloMode && !isHost) partnerTiltAngle.floatValue else ownAngle
                if (!soloMode && isHost) ownAngle = partnerTiltAngle.floatValue
                val plats = tndGetPlatforms(canvasW.floatValue, canvasH.floatValue, a1, ownAngle, lay)
                physics.value = tndStep(physics.value, canvasW.floatValue, canvasH.floatValue, plats, gravity, dt)
                // Sends every third step, about 48 ms, and only during a match, so lobby practice
                // stays local.
                if (!soloMode && multiPhase.value == TndMultiPhase.PLAYING && ++tick >= 3) {
                    val p = physics.value
                    viewModel.sendGameWsMessage("tnd_ball", partnerId, mapOf(
                        "bx" to p.bx,
                        "by" to p.by,
                        "bvx" to p.bvx,
                        "bvy" to p.bvy,
                        "gcx" to p.glassCx,
                        "gdr" to p.glassDirRight,
                        "bs" to p.ballState.ordinal,
                        "sc" to p.score,
                        "jb" to p.justBounced
                    ))
                    tick = 0
                }
                // Updated only where dt is used, so time on the client is never measured.
                lastTime = now
            }
            // Bounce-Sound nur, wenn der Ball weit genug vom letzten Sound-Punkt entfernt ist
            if (physics.value.justBounced && soundBounceId > 0) {
                val dx = physics.value.bx - lastSoundPos[0]
                val dy = physics.value.by - lastSoundPos[1]
                if (sqrt(dx * dx + dy * dy) >= px20) {
                    soundPool.play(soundBounceId, 0.65f, 0.65f, 1, 0, 1f)
                    lastSoundPos[0] = physics.value.bx
                    lastSoundPos[1] = physics.value.by
                }
            }
        }
        // The score goes up only on host or solo during a match; the client gets it through the
        // next update's "sc".
        if (isActive && physics.value.ballState == TndBallState.SCORED) {
            if (soundScoredId > 0) soundPool.play(soundScoredId, 1f, 1f, 2, 0, 1f)
            if (multiPhase.value == TndMultiPhase.PLAYING && (soloMode || isHost)) {
                physics.value = physics.value.copy(score = physics.value.score + 1)
            }
        }
        // During a match the next ball follows after 2 s, while the TREFFER/VERFEHLT overlay is
        // shown.
        if (isActive && multiPhase.value == TndMultiPhase.PLAYING) {
            delay(2000)
            if (isActive && multiPhase.value == TndMultiPhase.PLAYING) roundNum.intValue++
        } else if (isActive) {
            // Außerhalb des Spiels: zufällige Pause vor dem nächsten Ball
            delay(Random.nextLong(4001L) + 2000L)
            if (isActive) roundNum.intValue++
        }
    }

    // ── 7. Render ─────────────────────────────────────────────────────────────
    // Kalibrier-Box bis die Kalibrierung fertig ist.
    val showCalibBox = !calibDone.value
    // Formats the seconds left: 95 becomes 1:35. The last 30 s of a match turn red.
    val remSec    = gameTime.intValue                             // Noch übrig
    val minutes   = remSec / 60
    val seconds   = remSec % 60
    val isOnePlus = remSec <= 30 && phase == TndMultiPhase.PLAYING  // letzte 30s → rot

    // Zurück-Button
    val onSafeBack = remember(soloMode, viewModel, partnerId, partnerName, name, onNavigateBack) {
        { handleBackPress(
            soloMode, viewModel, partnerId, partnerName, onNavigateBack,
            multiPhase, intentionalLeaving, physics, partnerFinalScore, name
        ) }
    }

    // System back takes the same path as the toolbar arrow and the result button.
    BackHandler(enabled = true) { onSafeBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("🎮 Tilt N Drop", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        // The subtitle follows phase and both ready flags; solo always shows the
                        // highscore label.
                        Text(when {
                            soloMode                -> "🏆 Highscore"
                            multiPhase.value == TndMultiPhase.WAITING -> when {
                                !localReady.value && !partnerReady.value -> "⏳ Warten…"
                                localReady.value && !partnerReady.value  -> "⏳ $partnerName bereit machen…"
                                !localReady.value && partnerReady.value  -> "✅ $partnerName bereit — Bitte bereit machen!"
                                else                                     -> "✅ Bereit — Warten auf Start…"
                            }
                            multiPhase.value == TndMultiPhase.COUNTDOWN  -> "⚡ Start in ${countdown.intValue}…"
                            multiPhase.value == TndMultiPhase.PLAYING    -> "🏓 vs. $partnerName"
                            multiPhase.value == TndMultiPhase.GAME_OVER  -> "🏁 Spiel beendet"
                            else -> ""
                        }, fontSize = 11.sp, color = Color(SafeChatTheme.PrimaryLight))
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onSafeBack) {
                        Icon(Icons.Default.ArrowBack, "Zurück", tint = Color.White)
                    }
                },
                actions = {
                    // ── Spieler online + Bereit-Button (Lobby-Leiste) ────────
                    if (!soloMode && multiPhase.value == TndMultiPhase.WAITING) {
                        // Grüner Punkt wenn Partner online/wartend, grauer wenn nicht erreichbar
                        val partnerOnline = partnerReady.value || partnerConnected.value
                        Box(
                            modifier = Modifier.size(9.dp).clip(CircleShape)
                                .background(if (partnerOnline) Color(0xFF4CAF50) else Color(0xFF9E9E9E))
                        )
                        Spacer(Modifier.width(8.dp))
                        // Kleiner Bereit-Toggle in der Navbar
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(20.dp))
                                .background(if (localReady.value) Color(0xFF4CAF50) else Color(0xFF7B52FF))
                                .clickable {
                                    // Setting ready stops practice balls and, on the host, can
                                    // start the match if the partner is ready too.
                                    localReady.value = true
                                    // Both host and client announce ready to the partner.
                                    viewModel.sendGameWsMessage("tnd_player_ready", partnerId, mapOf("name" to name))
                                }
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            Text(
                                when {
                                    localReady.value && partnerReady.value -> "✅ Start…"
                                    localReady.value                       -> "✅ Bereit"
                                    partnerReady.value                     -> "⚡ Bereit machen"
                                    else                                   -> "Bereit"
                                },
                                color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(Modifier.width(4.dp))
                    } else if (!soloMode && multiPhase.value != TndMultiPhase.PLAYING) {
                        // In GameOver: nur grüner/grauer Punkt ohne Button
                        val partnerOnline = partnerReady.value || partnerConnected.value
                        Box(
                            modifier = Modifier.size(9.dp).clip(CircleShape)
                                .background(if (partnerOnline) Color(0xFF4CAF50) else Color(0xFF9E9E9E))
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("R${roundNum.intValue}", modifier = Modifier.padding(end = 12.dp), color = Color(SafeChatTheme.TextSecondary), fontSize = 11.sp)
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFF050510))
            .onSizeChanged { sz -> if (canvasW.floatValue <= 0f) { canvasW.floatValue = sz.width.toFloat(); canvasH.floatValue = sz.height.toFloat() } }
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width; val h = size.height
                // Sizes mirror those in tndStep. At w = 360 a plank is 20 px thick and the ball
                // radius about 10 px, so a ball resting 10.58 px from the line sits on the drawn
                // surface.
                val platThick = max(20f, w * 0.032f)
                val ballR     = w * 0.028f
                val glassW    = w * 0.075f
                val glassH    = h * 0.075f
                val glassB    = max(7f, w * 0.009f)

                val p = physics.value
                // Rebuilt each frame from the display angles, so the drawn platforms follow tilt
                // even between physics steps.
                tndGetPlatforms(w, h, p1Angle, p2Angle, layout.intValue).forEach { plat ->
                    tndDrawTiledPlatform(plat, platThick, if (plat.isP2) platPink else platTuerkise, false)
                }
                if (p.initialized) {
                    tndDrawGlass(p.glassCx, p.glassCy, glassW, glassH, glassB, glasTuerkise, 1f)
                    // During a match the ball stays visible where it ended while the result
                    // overlay shows.
                    if (p.ballState == TndBallState.PLAYING || multiPhase.value == TndMultiPhase.PLAYING) {
                        drawCircle(Color.White, ballR, Offset(p.bx, p.by))
                        val shine = ballR * 0.28f
                        drawCircle(Color(0x66FFFFFF), ballR * 0.45f, Offset(p.bx - shine, p.by - shine))
                    }
                }
            }

            // ── Timer und Score oben ──────────────────────────────────────────
            if (phase == TndMultiPhase.PLAYING && physics.value.initialized) {
                Row(
                    modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter)
                        .padding(start = 12.dp, top = 8.dp, end = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Countdown oben links
                    Box(modifier = Modifier
                        .background(
                            if (isOnePlus) Color(0xAA440000) else Color(0x88000000),
                            RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Text(
                            "%d:%02d".format(minutes, seconds),
                            color    = if (isOnePlus) Color(0xFFFF4444) else Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Score oben rechts
                    Box(modifier = Modifier
                        .background(Color(0x88000000), RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) { Text("Score: ${physics.value.score}", color = Color(0xFF80CFFF), fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                }
            }

            // ── Kalibrierung / Lobby oben ─────────────────────────────────────
            val showTopOverlay = showCalibBox ||
                phase == TndMultiPhase.WAITING ||
                phase == TndMultiPhase.COUNTDOWN
            // Solo starts in PLAYING while still calibrating, so the box is pushed lower to clear
            // the timer and score row.
            if (showTopOverlay) {
                Box(
                    modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter)
                        .padding(start = 24.dp, top = if (phase == TndMultiPhase.PLAYING) 56.dp else 12.dp, end = 24.dp)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xCC001030),
                        tonalElevation = 4.dp
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp).fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                    if (showCalibBox) {
                    // The countdown runs 5..1 before measuring; at 0 the progress branch takes
                    // over.
                    if (calibPrepCountdown.intValue in 1..5) {
                        Text("📱 Kalibrierung startet…", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("${calibPrepCountdown.intValue}", color = Color(SafeChatTheme.PrimaryLight), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 32.sp)
                        Text("Bitte Gerät nun mittig abstellen!", color = Color(SafeChatTheme.TextSecondary), fontSize = 11.5.sp, textAlign = TextAlign.Center)
                    } else if (calibProgress.floatValue < 1f) {
                        Text("📏 Kalibrierung… lass das Gerät mittig stehen", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        LinearProgressIndicator(progress = { calibProgress.floatValue }, modifier = Modifier.fillMaxWidth(), color = Color(SafeChatTheme.SecondaryLight), trackColor = Color(0x33FFFFFF))
                        Text("Bitte Gerät nicht bewegen…", color = Color(SafeChatTheme.TextSecondary), fontSize = 11.5.sp, textAlign = TextAlign.Center)
                    } else {
                        Text("📱 Gerät bewegen um die Plattformen zu steuern — Ball fällt herunter", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                    }
                    }
                    when (phase) {
                        TndMultiPhase.PLAYING -> { /* nur Kalibrier-Box oben, UI bleibt frei */ }

                        TndMultiPhase.PARTNER_DECLINED  -> {}

                        else -> {
                            when (phase) {
                                TndMultiPhase.WAITING -> {
                                    // Both flags true turns the badge green with a check mark
                                    // instead of a spinner.
                                    val bothReady = localReady.value && partnerReady.value
                                    val onlyReady = localReady.value || partnerReady.value
                                    Text("🎮 Bereitschaft prüfen…", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                                    Spacer(Modifier.height(8.dp))
                                    Box(modifier = Modifier.size(36.dp).clip(RoundedCornerShape(18.dp)).background(if (bothReady) Color(0xFF22C55E) else Color(0xFF7B52FF)), contentAlignment = Alignment.Center) {
                                        if (!bothReady) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 3.dp)
                                        else Icon(Icons.Default.CheckCircle, null, Modifier.size(28.dp), Color.White)
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        text = when {
                                            bothReady -> "✅ Alle bereit! Spiel wird gestartet."
                                            onlyReady -> "⏳ Warten auf $partnerName!"
                                            else -> "⏳ Warten auf $partnerName!"
                                        },
                                        color = Color(SafeChatTheme.TextSecondary), fontSize = 11.5.sp, textAlign = TextAlign.Center
                                    )
                                }
                                TndMultiPhase.COUNTDOWN -> {
                                    val c = countdown.intValue
                                    // Shows the seconds left, then "Los!" at 0 until the phase
                                    // switches.
                                    Box(modifier = Modifier.clip(CircleShape).background(Color(0x99000000)).padding(24.dp), contentAlignment = Alignment.Center) { Text(text = if (c > 0) "$c" else "Los!", color = Color.White, fontSize = 56.sp, fontWeight = FontWeight.ExtraBold) }
                                }
                                else -> {}
                            }
                        }
                    }
                        }
                    }
                }
            }
            // ── Ball-Ereignis-Overlay (nur im Spiel) ─────────────────────────
            if (phase == TndMultiPhase.PLAYING) when (physics.value.ballState) {
                TndBallState.SCORED -> Box(modifier = Modifier.fillMaxSize().background(Color(0x44002200)), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("TREFFER!", color = Color(0xFF66FF66), fontSize = 52.sp, fontWeight = FontWeight.ExtraBold); Text("Score: ${physics.value.score}", color = Color.White, fontSize = 24.sp) }
                }
                TndBallState.MISSED -> Box(modifier = Modifier.fillMaxSize().background(Color(0x44220000)), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("VERFEHLT!", color = Color(0xFFFF4444), fontSize = 52.sp, fontWeight = FontWeight.ExtraBold); Text("Neue Runde startet…", color = Color.White, fontSize = 16.sp) }
                }
                TndBallState.PLAYING -> {}
            }

            // ── Partner abgelehnt ─────────────────────────────────────────────
            if (phase == TndMultiPhase.PARTNER_DECLINED) Box(modifier = Modifier.fillMaxSize().background(Color(0xAA000000)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("❌", fontSize = 52.sp); Spacer(Modifier.height(14.dp))
                    Text(declineMsg.value, color = Color(0xFFFF6666), fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp))
                    Spacer(Modifier.height(8.dp)); Text("Kehre zur Spielauswahl zurück…", color = Color.White, fontSize = 13.sp)
                }
            }

            // ── GAME_OVER: klares Ergebnis ───────────────────────────────────
            if (phase == TndMultiPhase.GAME_OVER) Box(modifier = Modifier.fillMaxSize().background(Color(0xCC000020)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(horizontal = 32.dp)) {
                    Text("Spiel beendet!", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(16.dp))

                    // ── Partner hat das Spiel verlassen ───────────────────────
                    if (endReason.value == TndEndReason.PARTNER_LEFT) {
                        Text(
                            "$partnerName hat das Spiel verlassen.",
                            color = Color(0xFFCCCCCC),
                            fontSize = 14.sp, textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Dein Score: ${physics.value.score}",
                            color = Color(0xFF80CFFF), fontSize = 22.sp, fontWeight = FontWeight.Bold
                        )
                    // ── Multiplayer: Scores tauschen ──────────────────────────
                    } else if (!soloMode) {
                        Text("Dein Score",  color = Color(0xFFCCCCCC), fontSize = 13.sp)
                        Text(physics.value.score.toString(),  color = Color(0xFF80CFFF), fontSize = 48.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 52.sp)
                        Spacer(Modifier.height(8.dp))
                        Text(name,   color = Color(0xFFCCCCCC), fontSize = 13.sp)
                        // Coins are the score times 20, the same factor used when saving the
                        // session.
                        Text("🪙 ${physics.value.score * 20} Münzen", color = Color(0xFFFFDD00), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(16.dp))
                        Text(partnerName,   color = Color(0xFFCCCCCC), fontSize = 13.sp)

                        // A spinner shows until the partner's tnd_final_score arrives and lifts
                        // the value from −1.
                        val ps = partnerFinalScore.intValue
                        when {
                            ps >= 0 -> {
                                Text(ps.toString(), color = Color(0xFFFFAA88), fontSize = 48.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 52.sp)
                                Text("🪙 ${ps * 20} Münzen", color = Color(0xFFFFDD00), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                            else -> {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFFFFAA88), strokeWidth = 2.dp)
                                Text("Warte auf Score von $partnerName…", color = Color(0xFFCCCCCC), fontSize = 13.sp)
                            }
                        }
                    // ── Solo: eigener Score ────────────────────────────────────
                    } else {
                        Text("Score: ${physics.value.score}", color = Color(0xFF80CFFF), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        // Solo play always runs the full 180-second timer.
                        Text("in 3 Minuten", color = Color(0xFFCCCCCC), fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(24.dp))
                    // In GAME_OVER the back path only navigates, since handleBackPress sends
                    // nothing in that phase.
                    Button(onClick = onSafeBack) {
                        Text("Zurück zur Spielauswahl", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // ── Steuerungshinweis unten ───────────────────────────────────────
            if (phase != TndMultiPhase.GAME_OVER) {
                // Tells each player which colour they steer; solo play controls both colours with
                // one device.
                val hint = when {
                    soloMode     -> "Türkis = Spieler 1 • Pink = Spieler 2 • Gerät drehen = Plattform kippen"
                    isHost     -> "Du steuerst die türkisen Plattformen (Spieler 1) • vs. $partnerName"
                    else         -> "Du steuerst die pinken Plattformen (Spieler 2) • vs. $partnerName"
                }
                Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp)) {
                    Text(hint, color = Color(0x99FFFFFF), fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.Center))
                }
            }
        }
    }
}
