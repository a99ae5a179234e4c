/*
 * Turns drag gestures into freehand strokes while the brush tool is active. Points collect in one
 * shared state from drag start through each move. On release they become a DrawPath that is
 * appended to a second shared list. The in-progress list is cleared on both end and cancel.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StickerBrushDragHandler(
    private val activeTool: MutableState<StickerEditorTool>,
    private val currentPathPoints: MutableState<List<Offset>>,
    private val drawPaths: MutableState<List<DrawPath>>,
    private val brushColor: MutableState<Color>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tool is read once when this block starts; if it is not BRUSH the block returns
        // without listening, so a later switch to BRUSH only applies once the block runs again.
        if (activeTool.value == StickerEditorTool.BRUSH) {
            // onDrag appends change.position, the absolute pointer position, and ignores
            // dragAmount.
            detectDragGestures(
                onDragStart = { offset ->
                    currentPathPoints.value = listOf(offset)
                },
                onDrag = { change, dragAmount ->
                    currentPathPoints.value = currentPathPoints.value + change.position
                },
                onDragEnd = {
                    // A single point is not kept as a stroke
                    if (currentPathPoints.value.size > 1) {
                        // Colour is read at release, so the whole stroke takes the colour current
                        // then. For example, a start plus two moves gives three points, stored
                        // with a fixed width of 8f.
                        drawPaths.value = drawPaths.value + DrawPath(
                            points = currentPathPoints.value,
                            color = brushColor.value,
                            strokeWidth = 8f
                        )
                    }
                    currentPathPoints.value = emptyList()
                },
                onDragCancel = { currentPathPoints.value = emptyList() }
            )
        }
    }
}
