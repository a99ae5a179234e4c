/*
 * Plays a one-time overlay effect by animating two alpha values once the event state reports
 * "halloween". The scope argument is not used.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Waits for the first event animation other than "none" and plays the flicker sequence if it is "halloween".
internal class HalloweenAnimationEffect(
    private val halloweenBlackAlpha: Animatable<Float, AnimationVector1D>,
    private val halloweenWhiteAlpha: Animatable<Float, AnimationVector1D>,
    private val eventAnimation: State<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // snapshotFlow emits the current value and then each change, and first() stops collecting
        // at the first value that is not "none", so only that value decides the effect.
        val event = FilteredFlow(snapshotFlow { eventAnimation.value }).first()
        if (event != "halloween") {
            return
        }
        // Each animateTo suspends until it finishes, so the seven steps run one after another for
        // 6000 ms in all, and the white flash comes while the black layer is at zero.
        halloweenBlackAlpha.animateTo(0.62f, tween(2200))
        halloweenBlackAlpha.animateTo(0.3f, tween(900))
        halloweenBlackAlpha.animateTo(0.0f, tween(120))
        halloweenWhiteAlpha.animateTo(0.85f, tween(70))
        halloweenWhiteAlpha.animateTo(0.0f, tween(90))
        halloweenBlackAlpha.animateTo(0.3f, tween(500))
        halloweenBlackAlpha.animateTo(0.0f, tween(2120))
    }
}
