/*
 * Slides the horizontal offset to its maximum with a critically damped spring, so it settles at
 * maxXPx without overshooting.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

internal class PipSnapAnimation(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val maxXPx: Float
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // animateTo suspends until the spring settles; a newer animation started on offsetX
        // cancels this one.
        offsetX.animateTo(
            targetValue = maxXPx,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMediumLow
            )
        )
    }
}
