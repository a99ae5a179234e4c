/*
 * Lets the user drag a picture-in-picture tile: each drag delta shifts two Animatables clamped to
 * fixed pixel bounds, and when the drag ends keepPipInBounds runs and controlsVisible is set back
 * to true.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PipDragHandler(
    private val coroutineScope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val minXPx: Float,
    private val maxXPx: Float,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val minYPx: Float,
    private val maxYPx: Float,
    private val controlsVisible: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Consuming each change keeps other pointer handlers from acting on the same drag, and
        // updates are launched in the scope because snapTo suspends while onDrag does not.
        detectDragGestures(
            onDrag = { change, dragAmount ->
                change.consume()
                coroutineScope.launch {
                    // snapTo moves without animation so the tile tracks the finger, and coerceIn
                    // clamps the sum, e.g. 90 + 20 with maxXPx 100 gives 100.
                    offsetX.snapTo((offsetX.value + dragAmount.x).coerceIn(minXPx, maxXPx))
                    offsetY.snapTo((offsetY.value + dragAmount.y).coerceIn(minYPx, maxYPx))
                }
            },
            onDragEnd = {
                coroutineScope.launch { keepPipInBounds(offsetX, minXPx, maxXPx, offsetY, minYPx, maxYPx) }
                controlsVisible.value = true
            }
        )
    }
}
