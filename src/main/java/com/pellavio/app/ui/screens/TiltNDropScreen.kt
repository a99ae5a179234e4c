package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// ─── Physics Constants ────────────────────────────────────────────────────────

private const val TND_GAME_DURATION_S    = 180       // 3 minuten speeltijd per ronde
private const val TND_CALIB_DURATION_MS  = 2_000L
private const val TND_DEADZONE_DEG       = 2f
private const val TND_MAX_ANGLE_DEG      = 60f
private const val TND_RESTITUTION        = 0.62f
private const val TND_FRICTION           = 0.996f

// ─── Level Platform Layouts ───────────────────────────────────────────────────
// Each layout is a list of TndPlatform positioned as fractions of the screen size.

private fun tndGetPlatforms(
    W: Float, H: Float, p1Angle: Float, p2Angle: Float, levelNum: Int
): List<TndPlatform> {
    // Any level other than 1 uses the second layout.
    return if (levelNum == 1) {
        // ── Level 1: large top perches + middle plank + two boxes ──
        val topY = H * 0.35f
        val topHalf = W * 0.18f       // ~64px in 360px screen
        val midPlankHalf = W * 0.27f  // ~97px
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
    // The state is returned unchanged, so the glass also stops moving outside PLAYING.
    if (!s.initialized || s.ballState != TndBallState.PLAYING) return s

    val br = W * 0.028f

    var bx = s.bx; var by = s.by
    var bvx = s.bvx * TND_FRICTION
    // Gravity and velocity are in pixels per step and are not scaled by dtMs. With H = 800,
    // gravity adds 0.208 px per step. dtMs only drives the glass timer.
    var bvy = s.bvy + H * 0.00026f

    bx += bvx; by += bvy
    var bounced = false

    // Wall bounces
    if (bx - br < 0f) { bx = br; bvx = Math.abs(bvx) * TND_RESTITUTION; bounced = true }
    if (bx + br > W)  { bx = W - br; bvx = -Math.abs(bvx) * TND_RESTITUTION; bounced = true }

    // Platform collisions
    for (plat in platforms) {
        val r = tndPlatCollision(bx, by, bvx, bvy, br, plat) ?: continue
        bx = r[0]; by = r[1]; bvx = r[2]; bvy = r[3]; bounced = true
    }

    // Glass wall collision
    val glH = H * 0.075f
    val hw = W * 0.075f
    // The wall is at least 7 px thick. At W = 360, W * 0.009 is only 3.24, so 7 is used.
    val wallT = Math.max(7f, W * 0.009f)
    val wl = s.glassCx - hw; val wr = s.glassCx + hw
    val wt = s.glassCy - glH / 2f; val wb = s.glassCy + glH / 2f

    if (by + br > wt && by - br < wb + br) {
        // The side test uses glassCx so each wall only pushes a ball on its own half, never across
        // the glass.
        if (bx - br < wl + wallT && bx > wl - br && bx < s.glassCx) {
            bx = wl + wallT + br; bvx = Math.abs(bvx) * TND_RESTITUTION; bounced = true
        }
        if (bx + br > wr - wallT && bx < wr + br && bx > s.glassCx) {
            bx = wr - wallT - br; bvx = -Math.abs(bvx) * TND_RESTITUTION; bounced = true
        }
        // The floor bounce keeps only 31% of the vertical speed (0.62 × 0.5), so the ball settles
        // inside the glass.
        if (by + br > wb - wallT && by - br < wb + wallT * 2f && bx > wl + wallT && bx < wr - wallT) {
            by = wb - wallT - br; bvy = -Math.abs(bvy) * TND_RESTITUTION * 0.5f; bounced = true
        }
    }

    // 500ms-rule: timeInGlass accumulates only while ball is inside the glass walls
    val inPocket = bx > wl + wallT && bx < wr - wallT && by > wt && by < wb - wallT
    // The timer resets as soon as the ball leaves the pocket, so the 500 ms must be continuous. At
    // 16 ms per step that is 32 steps (512 ms).
    val newTimeInGlass = if (inPocket) s.timeInGlassMs + dtMs else 0L

    // SCORED is checked first, so a ball that completes its time in the glass is never counted as
    // missed in the same step.
    val newBallState = when {
        newTimeInGlass >= 500L -> TndBallState.SCORED
        by > H + br * 2f -> TndBallState.MISSED
        else -> s.ballState
    }

    // Glass moves left-right and turns around at a margin from the screen edges
    val minX = hw + W * 0.05f
    // The glass turns at the same margin on both sides. At W = 360: minX = 27 + 18 = 45 and maxX =
    // 315.
    val maxX = W - minX
    var newCx = if (s.glassDirRight) s.glassCx + glassSpeed else s.glassCx - glassSpeed
    var newDir = s.glassDirRight

    // Clamping stops an overshoot from carrying the glass past the margin before it turns.
    if (newCx > maxX) {
        newDir = false
        newCx = maxX
    }
    if (newCx < minX) {
        newDir = true
        newCx = minX
    }

    return s.copy(
        bx = bx, by = by, bvx = bvx, bvy = bvy,
        glassCx = newCx, glassDirRight = newDir,
        ballState = newBallState, bounced = bounced,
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
    val rad = (plat.angleDeg * PI / 180.0).toFloat()
    val cosA = cos(rad); val sinA = sin(rad)
    val hw = plat.width / 2f
    val ax = plat.cx - cosA * hw; val ay = plat.cy - sinA * hw
    val bx2 = plat.cx + cosA * hw; val by2 = plat.cy + sinA * hw

    val dx = bx2 - ax; val dy = by2 - ay
    val lenSq = dx * dx + dy * dy
    // A zero-width platform has no direction and never collides.
    if (lenSq < 1e-6f) return null

    var t = ((bx - ax) * dx + (by - ay) * dy) / lenSq
    // Clamping to the endpoints makes the platform ends behave as round caps rather than an
    // infinite line.
    t = t.coerceIn(0f, 1f)

    val cpx = ax + t * dx; val cpy = ay + t * dy
    val rx = bx - cpx; val ry = by - cpy
    val dist = sqrt(rx * rx + ry * ry)
    // The extra 1 px widens contact slightly. A zero distance is rejected because the normal below
    // divides by dist.
    if (dist >= br + 1f || dist < 1e-6f) return null

    val nx = rx / dist; val ny = ry / dist
    val dot = bvx * nx + bvy * ny
    // Skipping when moving away matters because the ball is left br + 0.5 from the segment, still
    // inside the br + 1 contact band, so the next step would otherwise bounce it again.
    if (dot > 0f) return null // moving away — prevent double bounce

    val minDist = br + 0.5f
    // This is 1 + TND_RESTITUTION. The code reflects the normal part of the velocity and keeps 62%
    // of it. For example, with dot = -10 the normal speed becomes +6.2.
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
    val hw = plat.width / 2f
    val x0 = plat.cx - hw; val y0 = plat.cy - platH / 2f
    val midSrc = if (useLonger) tiles.longer else tiles.center

    // End caps keep their aspect ratio at height platH. The middle tile fills the rest, and is
    // skipped when the caps alone are wider than the platform.
    val leftDstW = (tiles.left.width * platH / tiles.left.height).coerceAtLeast(1f)
    val rightDstW = (tiles.right.width * platH / tiles.right.height).coerceAtLeast(1f)
    val midDstW = (plat.width - leftDstW - rightDstW).coerceAtLeast(0f)

    // Rotating about the centre matches the segment that tndPlatCollision builds from the same
    // angle.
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
    val x0 = cx - halfW; val x1 = cx + halfW
    val y0 = cy - glH / 2f; val y1 = cy + glH / 2f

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

    val bw = (x1 - x0 - 2f * wallT).toInt().coerceAtLeast(1)
    // The bottom tile sits at y1 - wallT, the same line the physics floor uses.
    drawImage(tiles.longerBottom, dstOffset = IntOffset((x0 + wallT).toInt(), (y1 - wallT).toInt()), dstSize = IntSize(bw, wT), alpha = alpha)
}

@Composable
private fun TndStatusDot(color: Color, size: Dp = 10.dp) {
    Box(Modifier.size(size).background(color, CircleShape))
}
