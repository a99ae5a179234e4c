/*
 * Turns drag gestures on the sticker canvas into move, rotate or scale edits of one text or emoji
 * overlay. On drag start it picks a mode from where the finger lands relative to the selected
 * overlay's handles, or it selects the topmost overlay under the finger. It also stores a centre,
 * a starting angle or distance, and the overlay's starting rotation or scale in shared mutable
 * states. Each drag event reads that mode and those anchors to rewrite the matching overlay, and
 * drag end resets the mode to NONE, so the anchors only hold meaning between a start and its end.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.atan2

/**
 * Keeps no state of its own: every value it reads or writes lives in the passed-in Compose states,
 * so the composable that owns them sees each edit.
 */
internal class SparkDragGestureHandler(
    private val spActiveTool: MutableState<StickerEditorTool>,
    private val sparkDensity: Float,
    private val spHandleT: Float,
    private val spSelectedId: MutableState<String?>,
    private val spTextOverlays: MutableState<List<StickerTextOverlay>>,
    private val spEmojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val spDragMode: MutableState<OverlayDragMode>,
    private val spDragCX: MutableFloatState,
    private val spDragCY: MutableFloatState,
    private val spDragAngle: MutableFloatState,
    private val spDragRot: MutableFloatState,
    private val spDragDist: MutableFloatState,
    private val spDragScale: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // While the brush tool is active, no drag detection is installed, so brush strokes are
        // never taken as overlay edits; the tool is read once, when this block starts.
        if (spActiveTool.value == StickerEditorTool.BRUSH) return
        detectDragGestures(
            onDragStart = { offset ->
                val selId = spSelectedId.value
                val info = selId?.let { getOverlayInfo(it, spTextOverlays.value, spEmojiOverlays.value, sparkDensity) }
                if (info != null) {
                    // Handle 3 rotates the overlay; the first three handles scale it.
                    val handles = handlePositions(info)
                    val rotHandle = handles[3]
                    // The returned index is treated as a handle number: 3 selects rotation below,
                    // 0 to 2 select scaling, and any other value selects neither.
                    val onRotLine = snapHandleOnEdge(offset, handles, 22f, 1.8f * spHandleT)
                    if ((offset - rotHandle).getDistance() < spHandleT || onRotLine == 3) {
                        spDragMode.value = OverlayDragMode.ROTATE
                        spDragCX.value = info.cx
                        spDragCY.value = info.cy
                        // Starting angle of the finger around the centre, in radians; onDrag
                        // subtracts it from the current angle, so rotation is relative and the
                        // overlay does not jump on touch.
                        spDragAngle.value = atan2(offset.y - info.cy, offset.x - info.cx)
                        spDragRot.value = info.rotation
                    } else {
                        val nearCorner = handles.take(3).any { (offset - it).getDistance() < spHandleT }
                        if (nearCorner || (onRotLine >= 0 && onRotLine < 3)) {
                            spDragMode.value = OverlayDragMode.SCALE
                            spDragCX.value = info.cx
                            spDragCY.value = info.cy
                            // Floored at 1 so that the ratio in onDrag never divides by zero when
                            // a drag starts on the centre.
                            spDragDist.value = (offset - Offset(info.cx, info.cy)).getDistance().coerceAtLeast(1f)
                            spDragScale.value = info.scale
                        } else {
                            if (isInsideOverlay(offset, info)) {
                                spDragMode.value = OverlayDragMode.MOVE
                            } else {
                                // A drag that starts off the selected overlay and its handles
                                // clears the selection and does nothing for the rest of the
                                // gesture.
                                spSelectedId.value = null
                                spDragMode.value = OverlayDragMode.NONE
                            }
                        }
                    }
                } else {
                    // With nothing selected, the overlay under the finger is selected and moved in
                    // the same gesture.
                    val topId = findOverlayAtPos(offset, spTextOverlays.value, spEmojiOverlays.value, sparkDensity)
                    if (topId != null) {
                        spSelectedId.value = topId
                        spDragMode.value = OverlayDragMode.MOVE
                    } else {
                        spDragMode.value = OverlayDragMode.NONE
                    }
                }
            },
            onDragEnd = { spDragMode.value = OverlayDragMode.NONE },
            onDrag = { change, delta ->
                val selId = spSelectedId.value ?: return@detectDragGestures
                when (spDragMode.value) {
                    OverlayDragMode.MOVE -> {
                        // Both lists are mapped because the id may belong to either a text or an
                        // emoji overlay; the list that lacks it keeps the same entries.
                        spTextOverlays.value = spTextOverlays.value.map { if (it.id == selId) it.copy(offset = Offset(it.offset.x + delta.x, it.offset.y + delta.y)) else it }
                        spEmojiOverlays.value = spEmojiOverlays.value.map { if (it.id == selId) it.copy(offset = Offset(it.offset.x + delta.x, it.offset.y + delta.y)) else it }
                    }
                    OverlayDragMode.ROTATE -> {
                        val angle = atan2(change.position.y - spDragCY.floatValue, change.position.x - spDragCX.floatValue)
                        // Example: start rotation 10°, start angle 0 rad, finger now at π/2 rad
                        // around the centre gives 10 + 90 = 100°; crossing the ±π seam of atan2
                        // shifts the result by 360°, which is the same visual angle.
                        val newRot = spDragRot.floatValue + Math.toDegrees((angle - spDragAngle.floatValue).toDouble()).toFloat()
                        spTextOverlays.value = spTextOverlays.value.map { if (it.id == selId) it.copy(rotation = newRot) else it }
                        spEmojiOverlays.value = spEmojiOverlays.value.map { if (it.id == selId) it.copy(rotation = newRot) else it }
                    }
                    OverlayDragMode.SCALE -> {
                        val curDist = (change.position - Offset(spDragCX.floatValue, spDragCY.floatValue)).getDistance().coerceAtLeast(1f)
                        // Scale follows the ratio of current to start distance from the centre:
                        // start scale 1.5 at distance 100, finger now at 200, gives 3.0; results
                        // are clamped to 0.3..6.
                        val newScale = (spDragScale.floatValue * (curDist / spDragDist.floatValue)).coerceIn(0.3f, 6f)
                        spTextOverlays.value = spTextOverlays.value.map { if (it.id == selId) it.copy(scale = newScale) else it }
                        spEmojiOverlays.value = spEmojiOverlays.value.map { if (it.id == selId) it.copy(scale = newScale) else it }
                    }
                    // Reached for drags that began on empty space or that cleared the selection.
                    OverlayDragMode.NONE -> {}
                }
            }
        )
    }
}
