/*
 * Snaps a picture-in-picture window to the nearer bound on each axis. It picks the targets from
 * the current offsets and animates both axes together with the same non-bouncy spring.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PipSnapLauncher(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val minXPx: Float,
    private val maxXPx: Float,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val minYPx: Float,
    private val maxYPx: Float
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Midpoint test, e.g. with minXPx 0 and maxXPx 600, an offset of 350 passes 300 and goes
        // to 600, while exactly 300 goes to 0.
        val edgePaddingX = if (offsetX.value > (minXPx + maxXPx) / 2f) maxXPx else minXPx
        val edgePaddingY = if (offsetY.value > (minYPx + maxYPx) / 2f) maxYPx else minYPx
        // The two launches let X and Y run concurrently, and invoke returns before either
        // finishes.
        scope.launch {
            offsetX.animateTo(edgePaddingX, spring(Spring.DampingRatioNoBouncy, Spring.StiffnessMediumLow))
        }
        scope.launch {
            offsetY.animateTo(edgePaddingY, spring(Spring.DampingRatioNoBouncy, Spring.StiffnessMediumLow))
        }
    }
}
