/*
 * Moves a text overlay by dragging, adding each drag delta to pos so it holds the running
 * position.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.dragTextOverlay(
    textOverlays : androidx.compose.runtime.snapshots.SnapshotStateList<TextOverlay>,
    index        : Int,
    overlay      : TextOverlay,
    pos          : androidx.compose.runtime.MutableState<Offset>
) {
    detectDragGestures { _, dragAmount ->
        val newX = pos.value.x + dragAmount.x
        val newY = pos.value.y + dragAmount.y
        pos.value = Offset(newX, newY)
        // The entry at index is replaced with a copy of overlay, so its fields other than position
        // come from the overlay passed in.
        textOverlays[index] = overlay.copy(position = pos.value)
    }
}
