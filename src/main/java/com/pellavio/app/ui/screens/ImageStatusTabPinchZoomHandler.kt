/*
 * Handles two-finger zoom and one-finger panning of the displayed image, writing scale and offsets
 * into shared state. The handler acts only when an image is present and drawing mode is off, as
 * read when this pointer input block starts. Each gesture loops over pointer events until no
 * pointer is pressed. Two or more pressed pointers rescale by the ratio of their distances, and a
 * single pointer pans only once the image is zoomed past 1.05.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

class PinchZoomHandler(
    private val imageUri: Uri?,
    private val drawingModeEnabledState: MutableState<Boolean>,
    private val imageScaleState: MutableFloatState,
    private val imageOffsetXState: MutableFloatState,
    private val imageOffsetYState: MutableFloatState,
    private val boxSizeState: MutableState<IntSize>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (imageUri != null && !drawingModeEnabledState.value) {
            awaitEachGesture {
                // Passing false lets a gesture start even when another handler has already
                // consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                do {
                    val event = awaitPointerEvent()
                    val pointers = event.changes.filter { it.pressed }
                    if (pointers.size >= 2) {
                        val p1 = pointers[0]
                        val p2 = pointers[1]
                        val prevDist = (p1.previousPosition - p2.previousPosition).getDistance()
                        val currDist = (p1.position - p2.position).getDistance()

                        // Skips the step when both fingers were at the same spot, which avoids
                        // dividing by zero.
                        if (prevDist > 0f) {
                            val zoom = currDist / prevDist
                            // Scale stays within 1 to 4; at scale 2, fingers moving from 100 to
                            // 150 px apart give 3.
                            imageScaleState.floatValue = (imageScaleState.floatValue * zoom).coerceIn(1f, 4f)
                            // Near minimum zoom, the offsets snap to zero so the image is centred
                            // again.
                            if (imageScaleState.floatValue <= 1.1f) {
                                imageOffsetXState.floatValue = 0f
                                imageOffsetYState.floatValue = 0f
                            }
                        }
                        pointers.forEach { it.consume() }
                    } else if (pointers.size == 1 && imageScaleState.floatValue > 1.05f) {
                        val pointer = pointers[0]
                        // The pan limit is half the extra size added by zoom; a 1000 px wide box
                        // at scale 2 allows x from -500 to 500.
                        val maxOffsetX = (boxSizeState.value.width * (imageScaleState.floatValue - 1f)) / 2f
                        val maxOffsetY = (boxSizeState.value.height * (imageScaleState.floatValue - 1f)) / 2f
                        val drag = pointer.position - pointer.previousPosition
                        imageOffsetXState.floatValue = (imageOffsetXState.floatValue + drag.x).coerceIn(-maxOffsetX, maxOffsetX)
                        imageOffsetYState.floatValue = (imageOffsetYState.floatValue + drag.y).coerceIn(-maxOffsetY, maxOffsetY)
                        pointer.consume()
                    }
                } while (event.changes.any { it.pressed })
            }
        }
    }
}
