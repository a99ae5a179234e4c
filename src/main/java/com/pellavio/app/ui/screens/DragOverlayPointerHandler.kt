/*
 * Routes drag gestures on the sticker editor's overlay layer to move, rotate or scale the selected
 * text or emoji overlay. When a drag starts, the touch point is tested against the selected
 * overlay's handles and then its body to choose a mode. For rotate and scale, the pivot and the
 * starting angle, distance, rotation or scale are saved in the shared float states. Each drag step
 * reads those saved values to compute the new value. Drag end sets the mode back to NONE.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.atan2

// ── Instancia de PointerInputEventHandler para el overlay de arrastre ─────────
private class DragOverlayPointerHandler(
    private val activeTool:           MutableState<StickerEditorTool>,
    private val density:              Float,
    private val handleT:              Float,
    private val selectedOverlayId:    MutableState<String?>,
    private val textOverlays:         MutableState<List<StickerTextOverlay>>,
    private val emojiOverlays:        MutableState<List<StickerEmojiOverlay>>,
    private val overlayDragMode:      MutableState<OverlayDragMode>,
    private val dragCenterX:          MutableFloatState,
    private val dragCenterY:          MutableFloatState,
    private val dragStartAngle:       MutableFloatState,
    private val dragStartRotation:    MutableFloatState,
    private val dragStartDist:        MutableFloatState,
    private val dragStartScale:       MutableFloatState,
) : PointerInputEventHandler {

    /**
     * The tool is read once, when this block starts running; with BRUSH active, no drag detector
     * is installed.
     */
    override suspend fun PointerInputScope.invoke() {
        if (activeTool.value != StickerEditorTool.BRUSH) {
            detectDragGestures(
                onDragStart = ::handleDragStart,
                onDragEnd   = { overlayDragMode.value = OverlayDragMode.NONE },
                onDrag      = ::handleDrag,
            )
        }
    }

    /**
     * A selected overlay takes priority: its handles are tested before its body, and a touch
     * outside all of them clears the selection. With nothing selected, the overlay under the
     * finger is selected and moved in the same gesture.
     */
    private fun handleDragStart(offset: androidx.compose.ui.geometry.Offset) {
        val selOverlay = selectedOverlayId.value?.let {
            getOverlayInfo(it, textOverlays.value, emojiOverlays.value, density)
        }
        if (selOverlay != null) {
            val hpos     = handlePositions(selOverlay)
            // Index 3 of hpos selects rotation below, while indexes 0 to 2 select scaling.
            val scaleIdx = 3
            // The snap tolerance is 1.8 handle sizes, so a handleT of 20 gives 36.
            val resizeSnapDp = 1.8f * handleT
            // Either a direct hit within handleT or this snapped index can pick a handle.
            val hitIdx = snapHandleOnEdge(offset, hpos, 22f, resizeSnapDp)
            when {
                (offset - hpos[3]).getDistance() < handleT || hitIdx == scaleIdx -> {
                    overlayDragMode.value = OverlayDragMode.ROTATE
                    dragCenterX.floatValue    = selOverlay.cx
                    dragCenterY.floatValue    = selOverlay.cy
                    // The start angle is in radians. Drag steps add only the change from this
                    // angle, so the overlay turns relative to where it was grabbed instead of
                    // jumping to the finger's absolute angle.
                    dragStartAngle.floatValue = atan2(offset.y - selOverlay.cy, offset.x - selOverlay.cx)
                    dragStartRotation.floatValue = selOverlay.rotation
                }
                hpos.take(3).any { (offset - it).getDistance() < handleT } || hitIdx in 0..2 -> {
                    overlayDragMode.value = OverlayDragMode.SCALE
                    dragCenterX.floatValue    = selOverlay.cx
                    dragCenterY.floatValue    = selOverlay.cy
                    // The distance is floored at 1 so the ratio in handleDrag never divides by
                    // zero when the drag starts on the center.
                    dragStartDist.floatValue  = (offset - androidx.compose.ui.geometry.Offset(selOverlay.cx, selOverlay.cy)).getDistance().coerceAtLeast(1f)
                    dragStartScale.floatValue = selOverlay.scale
                }
                isInsideOverlay(offset, selOverlay) -> { overlayDragMode.value = OverlayDragMode.MOVE }
                else -> { selectedOverlayId.value = null; overlayDragMode.value = OverlayDragMode.NONE }
            }
        } else {
            // If nothing is hit, the mode becomes NONE and the drag steps change nothing.
            val hit = findOverlayAtPos(offset, textOverlays.value, emojiOverlays.value, density)
            if (hit != null) selectedOverlayId.value = hit
            overlayDragMode.value = if (hit != null) OverlayDragMode.MOVE else OverlayDragMode.NONE
        }
    }

    private fun handleDrag(change: androidx.compose.ui.input.pointer.PointerInputChange, delta: androidx.compose.ui.geometry.Offset) {
        // A drag that cleared the selection at its start, or found nothing, exits here on every
        // step.
        val id = selectedOverlayId.value ?: return
        when (overlayDragMode.value) {
            OverlayDragMode.MOVE -> {
                // Both lists are mapped by id, so the overlay is updated in whichever list holds
                // it.
                textOverlays.value  = textOverlays.value.map  { if (it.id == id) it.copy(offset = it.offset + delta) else it }
                emojiOverlays.value = emojiOverlays.value.map { if (it.id == id) it.copy(offset = it.offset + delta) else it }
            }
            OverlayDragMode.ROTATE -> {
                val pos      = change.position
                val currentAngle = atan2(pos.y - dragCenterY.floatValue, pos.x - dragCenterX.floatValue)
                val deltaRad = currentAngle - dragStartAngle.floatValue
                // If the start angle is 0 rad and the current angle is π/2, then 90° is added.
                // Crossing atan2's ±π boundary shifts the stored value by 360°, which gives the
                // same on-screen rotation.
                val newRot   = dragStartRotation.floatValue + Math.toDegrees(deltaRad.toDouble()).toFloat()
                textOverlays.value  = textOverlays.value.map  { if (it.id == id) it.copy(rotation = newRot) else it }
                emojiOverlays.value = emojiOverlays.value.map { if (it.id == id) it.copy(rotation = newRot) else it }
            }
            OverlayDragMode.SCALE -> {
                val pos   = change.position
                val curDist  = (pos - androidx.compose.ui.geometry.Offset(dragCenterX.floatValue, dragCenterY.floatValue)).getDistance().coerceAtLeast(1f)
                val ratio    = curDist / dragStartDist.floatValue
                // For example, a start distance of 50, a current distance of 100 and a start scale
                // of 1.2 give a ratio of 2 and a scale of 2.4. The result is kept between 0.3 and
                // 6.
                val newScale = (dragStartScale.floatValue * ratio).coerceIn(0.3f, 6f)
                textOverlays.value  = textOverlays.value.map  { if (it.id == id) it.copy(scale = newScale) else it }
                emojiOverlays.value = emojiOverlays.value.map { if (it.id == id) it.copy(scale = newScale) else it }
            }
            OverlayDragMode.NONE -> { /* sin acción */ }
        }
    }
}
