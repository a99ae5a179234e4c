/*
 * Slides the vertical offset to a given targetY with a critically damped spring that settles
 * without overshoot.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

internal class PipSnapYAnimation(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val targetY: Float
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the spring settles; a newer animation started on offsetY cancels this
        // one.
        offsetY.animateTo(
            targetValue = targetY,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMediumLow
            )
        )
    }
}
