/*
 * Records one single-pointer stroke per gesture on a canvas and reports it in normalized
 * coordinates. Within each gesture, positions of the first change are collected from the first
 * press until release. Each pressed event after the first sends a partial DrawStroke to
 * onStrokePartial. On release, a final stroke goes to onStrokeEnd. Coordinates are divided by
 * canvasW and canvasH, so positions inside the canvas map to values from 0 to 1.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StrokePointerInputHandler(
    private val canvasW: Float,
    private val canvasH: Float,
    private val onStrokePartial: (DrawStroke) -> Unit,
    private val selectedColor: Long,
    private val strokeWidth: Float,
    private val onStrokeEnd: (DrawStroke) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val points = mutableListOf<Offset>()
            var started = false
            while (true) {
                val event = awaitPointerEvent()
                // If an event has no changes, the gesture is dropped without calling onStrokeEnd.
                val change = event.changes.firstOrNull() ?: return@awaitEachGesture
                if (!started && change.pressed) {
                    started = true
                    points.add(change.position)
                } else if (started && change.pressed) {
                    points.add(change.position)
                    // Points are stored as x/y pairs relative to the canvas size
                    val normalizedPoints = points.flatMap { listOf(it.x / canvasW, it.y / canvasH) }
                    // Each partial call re-normalizes the whole point list so far, so its cost
                    // grows with stroke length.
                    onStrokePartial(DrawStroke(normalizedPoints, selectedColor, strokeWidth))
                }
                // Every change is marked consumed, including the press and release, so other
                // pointer handlers can see that it was handled.
                change.consume()
                // The stroke ends once the pointer is released after having been pressed
                if (started && !change.pressed) {
                    break
                }
            }
            val normalizedPoints = points.flatMap { listOf(it.x / canvasW, it.y / canvasH) }
            // Four floats make two points. A single tap records one point (size 2), so it sends no
            // final stroke.
            if (normalizedPoints.size >= 4) {
                onStrokeEnd(DrawStroke(normalizedPoints, selectedColor, strokeWidth))
            }
        }
    }
}
