/*
 * Slides the horizontal offset to a given targetX with a critically damped spring that settles
 * without overshoot.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

internal class PipSnapXAnimation(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val targetX: Float
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the spring settles; a newer animation started on offsetX cancels this
        // one.
        offsetX.animateTo(
            targetValue = targetX,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMediumLow
            )
        )
    }
}
