/*
 * Turns each pointer gesture into a stroke. The first touch and every drag position are mapped
 * through toImageSpace with the current box size, offsets and scale. Each mapped point is appended
 * to a shared in-progress list. On release, the stroke is committed with the brush settings read
 * at that moment. All state lives in MutableState objects passed in by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

// Records freehand strokes on the status image; a gesture becomes a path once it has more than one point.
internal class ImageStatusDrawGestureHandler(
    private val completedDrawPaths: MutableState<List<DrawingPathData>>,
    private val boxSize: MutableState<IntSize>,
    private val imageOffsetX: MutableFloatState,
    private val imageScale: MutableFloatState,
    private val imageOffsetY: MutableFloatState,
    private val currentDrawPoints: MutableState<List<Offset>>,
    private val currentBrushColor: MutableState<Color>,
    private val currentBrushSize: MutableState<Float>
) : PointerInputEventHandler {

  override suspend fun PointerInputScope.invoke() {
      awaitEachGesture {
          val down = awaitFirstDown()
          // Replacing the list, rather than appending, drops any points left from an earlier
          // gesture.
          currentDrawPoints.value =
            listOf(toImageSpace(down.position, boxSize, imageOffsetX, imageScale, imageOffsetY))
          drag(down.id) { change ->
              change.consume()
              currentDrawPoints.value =
                currentDrawPoints.value + toImageSpace(change.position, boxSize, imageOffsetX, imageScale, imageOffsetY)
          }
          // A tap without movement yields one point, so it is discarded.
          if (currentDrawPoints.value.size > 1) {
              // Brush color and size are read at release, so a change made mid-stroke applies to
              // the whole stroke.
              completedDrawPaths.value = completedDrawPaths.value +
                  DrawingPathData(
                  points = currentDrawPoints.value,
                  color = currentBrushColor.value,
                  strokeWidthPx = currentBrushSize.value,
              )
          }
          // Runs whether or not a path was committed, so no stale points remain.
          currentDrawPoints.value = emptyList()
    }
  }
}
