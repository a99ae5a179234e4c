package com.pellavio.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A small waving skeleton for the Halloween look of the login screen, drawn from plain shapes:
 * skull with eye holes, spine, three ribs, arms (the right one raised) and legs.
 */
@Composable
fun SkeletonDecoration(modifier: Modifier = Modifier, size: Dp = 46.dp) {
    Canvas(modifier = modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val bone = Color(0xFFF5F5EE)
        val stroke = w * 0.06f
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(bone, Offset(w * x1, h * y1), Offset(w * x2, h * y2), strokeWidth = stroke, cap = StrokeCap.Round)

        // Skull and eye holes
        drawCircle(bone, radius = w * 0.14f, center = Offset(w * 0.5f, h * 0.16f))
        drawCircle(Color.Black, radius = w * 0.035f, center = Offset(w * 0.45f, h * 0.15f))
        drawCircle(Color.Black, radius = w * 0.035f, center = Offset(w * 0.55f, h * 0.15f))
        // Spine and ribs
        line(0.5f, 0.3f, 0.5f, 0.62f)
        for (i in 0..2) {
            val y = 0.38f + i * 0.07f
            line(0.38f, y, 0.62f, y)
        }
        // Arms: the left hangs down, the right waves
        line(0.5f, 0.34f, 0.28f, 0.52f)
        line(0.5f, 0.34f, 0.74f, 0.2f)
        // Pelvis and legs
        line(0.42f, 0.63f, 0.58f, 0.63f)
        line(0.44f, 0.63f, 0.38f, 0.95f)
        line(0.56f, 0.63f, 0.62f, 0.95f)
    }
}
