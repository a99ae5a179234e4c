/*
 * Draws the sample list as a row of rounded vertical bars that ends at the right, with the newest
 * sample last. Each bar is centred vertically and uses the error colour while isLocked is true.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.AudioWaveformBars(
    isLocked: Boolean,
    barColorError: Color,
    barColor: Color,
    bars: SnapshotStateList<Float>,
    maxBars: Int
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val barCount = bars.size
        if (barCount == 0) return@Canvas

        val w = size.width
        val h = size.height

        // The width is split into maxBars slots, and each bar takes 60% of its slot. For example,
        // 300px and 50 slots give 6px slots with 3.6px bars and 2.4px gaps.
        val slotW      = w / maxBars
        val barW       = slotW * 0.60f
        val minBarH    = 4.dp.toPx()
        val maxBarH    = h * 0.88f
        val cornerRad  = CornerRadius(barW / 2f)
        // Bars fill leftwards from the right edge, and the last bar ends one gap short of w. With
        // fewer than maxBars samples, the left side stays empty.
        val startX     = w - barCount * (barW + slotW * 0.4f)
        val barStep    = barW + slotW * 0.4f

        bars.forEachIndexed { i, amp ->
            val scaled   = amp * (maxBarH - minBarH) + minBarH
            // For example, with h=100 an amplitude of 1 reaches 88px, and the floor keeps negative
            // amplitudes at minBarH.
            val barH     = scaled.coerceAtLeast(minBarH)

            val x = startX + i * barStep
            val y = (h - barH) / 2f

            // Older bars fade out; a single bar is drawn at full gradient strength
            val alpha = (if (barCount > 1) i.toFloat() / (barCount - 1) else 1f) * 0.6f + 0.25f

            drawRoundRect(
                color       = if (isLocked) barColorError.copy(alpha = alpha)
                              else          barColor.copy(alpha = alpha),
                topLeft     = Offset(x, y),
                size        = Size(barW, barH),
                cornerRadius = cornerRad
            )
        }
    }
}
