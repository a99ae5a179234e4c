/*
 * Turns drag gestures into freehand strokes. A drag start begins a new Path in the shared
 * current-path state, and each movement replaces that path with a copy extended to the pointer. A
 * finished drag appends the path to drawnPaths with the color and stroke width current at that
 * moment. The in-progress path is cleared on end and on cancel, so a cancelled drag adds nothing
 * to drawnPaths.
 */
package com.pellavio.app.ui.screens

import android.graphics.Path
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DrawGestureHandler(
    private val currentAndroidPath: MutableState<Path?>,
    private val drawnPaths: SnapshotStateList<DrawnPath>,
    private val currentColor: MutableState<Color>,
    private val currentStrokeWidth: MutableFloatState
) : PointerInputEventHandler {
    /**
     * Runs as a pointerInput handler, where detectDragGestures keeps awaiting and handling drags.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                val newPath = Path()
                newPath.moveTo(offset.x, offset.y)
                currentAndroidPath.value = newPath
            },
            onDrag = { change, _ ->
                // A new Path each time, so the state changes and the canvas redraws the stroke while it grows.
                currentAndroidPath.value = currentAndroidPath.value?.let { Path(it).apply { lineTo(change.position.x, change.position.y) } }
            },
            onDragEnd = {
                currentAndroidPath.value?.let { path ->
                    drawnPaths.add(DrawnPath(path, currentColor.value, currentStrokeWidth.floatValue))
                }
                currentAndroidPath.value = null
            },
            onDragCancel = { currentAndroidPath.value = null }
        )
    }
}
