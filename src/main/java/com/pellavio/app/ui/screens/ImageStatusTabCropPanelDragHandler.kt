/*
 * Lets the user drag the crop controls panel up and down inside its container; each drag step adds
 * only the vertical delta to the stored offset and keeps x unchanged.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

class CropPanelDragHandler(
    private val cropControlsPanelOffsetState: MutableState<Offset>,
    private val boxSizeState: MutableState<IntSize>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { _, dragAmount ->
            val current = cropControlsPanelOffsetState.value
            // Clamped to 0 through container height minus 60; with a height of 800, y 730 plus a
            // 20 px drag gives 740.
            val newY = (current.y + dragAmount.y).coerceIn(0f, (boxSizeState.value.height - 60).toFloat())
            cropControlsPanelOffsetState.value = Offset(current.x, newY)
        }
    }
}
