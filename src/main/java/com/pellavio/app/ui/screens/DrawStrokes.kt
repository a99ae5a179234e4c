/*
 * Records freehand strokes from drag gestures: a drag start opens a new path at the touch point,
 * each move extends it, and a drag end adds it to strokes as a DrawingStroke with the current
 * color and width. During a drag, currentPath and currentAndroidPath hold the stroke in progress,
 * and a cancel discards it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.drawStrokes(
    currentAndroidPath : androidx.compose.runtime.MutableState<android.graphics.Path?>,
    currentPath        : androidx.compose.runtime.MutableState<Path?>,
    strokes            : androidx.compose.runtime.snapshots.SnapshotStateList<DrawingStroke>,
    currentColor       : androidx.compose.runtime.MutableState<androidx.compose.ui.graphics.Color>,
    strokeWidth        : androidx.compose.runtime.MutableState<Float>
) {
    // Each point goes into both a Compose Path and an android.graphics.Path. After each move, the
    // Compose path is copied into a new Path object, so its MutableState gets a new reference and
    // readers see the change.
    detectDragGestures(
        onDragStart = { offset ->
            val newAndroidPath = android.graphics.Path()
            newAndroidPath.moveTo(offset.x, offset.y)
            currentAndroidPath.value = newAndroidPath

            val newPath = Path()
            newPath.moveTo(offset.x, offset.y)
            currentPath.value = newPath
        },
        onDrag = { change, _ ->
            val position = change.position
            currentPath.value?.lineTo(position.x, position.y)
            currentAndroidPath.value?.lineTo(position.x, position.y)
            val freshPath = Path()
            freshPath.addPath(currentPath.value!!)
            currentPath.value = freshPath
        },
        onDragEnd = {
            currentPath.value?.let { p ->
                currentAndroidPath.value?.let { ap ->
                    strokes.add(DrawingStroke(p, ap, currentColor.value, strokeWidth.value))
                }
            }
            currentPath.value       = null
            currentAndroidPath.value = null
        },
        onDragCancel = {
            currentPath.value       = null
            currentAndroidPath.value = null
        }
    )
}
