/*
 * Turns drags on the sticker editor canvas into move, rotate and scale edits of the selected text
 * or emoji overlay, and selects an overlay when a drag starts on one while nothing is selected.
 * onDragStart picks a mode from where the touch lands relative to the selected overlay and its
 * handles, and stores a snapshot of center, angle, distance, rotation and scale in the shared
 * float states. onDrag reads that mode and snapshot to rewrite the overlay lists, and onDragEnd
 * resets the mode to NONE.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.atan2
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class OverlayPointerInputHandler(
    private val overlayActiveTool: MutableState<StickerEditorTool>,
    private val density: Float,
    private val handleTouchPx: Float,
    private val selectedOverlayId: MutableState<String?>,
    private val textOverlays: MutableState<List<StickerTextOverlay>>,
    private val emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val overlayDragMode: MutableState<OverlayDragMode>,
    private val dragCenterX: MutableFloatState,
    private val dragCenterY: MutableFloatState,
    private val dragStartAngle: MutableFloatState,
    private val dragStartRotation: MutableFloatState,
    private val dragStartDist: MutableFloatState,
    private val dragStartScale: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With the brush tool active no drag detector is started here, so canvas drags produce no
        // overlay edits from this handler.
        if (overlayActiveTool.value != StickerEditorTool.BRUSH) {
            detectDragGestures(
                onDragStart = { offset ->
                    val sel = selectedOverlayId.value
                    val selInfo = sel?.let {
                        getOverlayInfo(
                            it,
                            textOverlays.value,
                            emojiOverlays.value,
                            this@OverlayPointerInputHandler.density
                        )
                    }
                    if (selInfo != null) {
                        // Indices 0 to 2 of the handle list are the scale handles and index 3 is
                        // the rotate handle, which is how the index returned by snapHandleOnEdge
                        // is tested below.
                        val handles =
                            handlePositions(selInfo)
                        val rotateHandle = handles[3]
                        val scaleHandle = snapHandleOnEdge(
                            offset,
                            handles,
                            22f,
                            handleTouchPx * 1.8f
                        )
                        // Branches are checked in order, so a touch near both the rotate handle
                        // and a scale handle rotates, and only a touch missing every handle
                        // reaches the inside-overlay move test.
                        when {
                            (offset - rotateHandle).getDistance() < handleTouchPx || scaleHandle == 3 -> {
                                overlayDragMode.value =
                                    OverlayDragMode.ROTATE
                                dragCenterX.value = selInfo.cx
                                dragCenterY.value = selInfo.cy
                                // The start angle is kept in radians around the overlay center;
                                // onDrag subtracts it from the current angle, so rotation is
                                // measured from the gesture start rather than accumulated per
                                // event.
                                dragStartAngle.value = atan2(
                                    (offset.y - selInfo.cy).toDouble(),
                                    (offset.x - selInfo.cx).toDouble()
                                ).toFloat()
                                dragStartRotation.value =
                                    selInfo.rotation
                            }
                            handles.take(3)
                                .any { (offset - it).getDistance() < handleTouchPx } || (scaleHandle in 0..2) -> {
                                overlayDragMode.value =
                                    OverlayDragMode.SCALE
                                dragCenterX.value = selInfo.cx
                                dragCenterY.value = selInfo.cy
                                // The distance is floored at 1 px so a drag that starts on the
                                // center cannot make onDrag divide by zero.
                                dragStartDist.value =
                                    (offset - Offset(
                                        selInfo.cx,
                                        selInfo.cy
                                    )).getDistance().coerceAtLeast(1f)
                                dragStartScale.value =
                                    selInfo.scale
                            }
                            isInsideOverlay(offset, selInfo) -> {
                                overlayDragMode.value =
                                    OverlayDragMode.MOVE
                            }
                            else -> {
                                // A touch outside the selected overlay and its handles only clears
                                // the selection; picking another overlay needs a new drag, because
                                // the hit test below runs only when nothing was selected.
                                selectedOverlayId.value = null
                                overlayDragMode.value =
                                    OverlayDragMode.NONE
                            }
                        }
                    } else {
                        // Thử chọn overlay mới
                        val hit = findOverlayAtPos(
                            offset,
                            textOverlays.value,
                            emojiOverlays.value,
                            this@OverlayPointerInputHandler.density
                        )
                        // A hit both selects the overlay and starts moving it within the same
                        // gesture.
                        if (hit != null) {
                            selectedOverlayId.value = hit
                            overlayDragMode.value =
                                OverlayDragMode.MOVE
                        } else {
                            overlayDragMode.value =
                                OverlayDragMode.NONE
                        }
                    }
                },
                onDragEnd = {
                    overlayDragMode.value =
                        OverlayDragMode.NONE
                },
                onDrag = { change, drag ->
                    val id = selectedOverlayId.value ?: return@detectDragGestures
                    when (overlayDragMode.value) {
                        // Each drag delta is added to the stored offset; both lists are mapped so
                        // the id is updated in whichever list holds it, and each event replaces
                        // the list value.
                        OverlayDragMode.MOVE -> {
                            textOverlays.value =
                                textOverlays.value.map {
                                    if (it.id == id) it.copy(
                                        offset = Offset(
                                            it.offset.x + drag.x,
                                            it.offset.y + drag.y
                                        )
                                    ) else it
                                }
                            emojiOverlays.value =
                                emojiOverlays.value.map {
                                    if (it.id == id) it.copy(
                                        offset = Offset(
                                            it.offset.x + drag.x,
                                            it.offset.y + drag.y
                                        )
                                    ) else it
                                }
                        }
                        OverlayDragMode.ROTATE -> {
                            val cur = change.position
                            val a2 = atan2(
                                (cur.y - dragCenterY.value).toDouble(),
                                (cur.x - dragCenterX.value).toDouble()
                            ).toFloat()
                            // atan2 yields radians in -π..π, so the difference is converted to
                            // degrees before being added to the start rotation; a finger moving
                            // from directly right of the center (0) to directly below it (π/2,
                            // since y grows downward) adds 90 degrees.
                            val delta = Math.toDegrees(
                                (a2 - dragStartAngle.value).toDouble()
                            ).toFloat()
                            val newRot = dragStartRotation.value + delta
                            textOverlays.value =
                                textOverlays.value.map {
                                    if (it.id == id) it.copy(rotation = newRot) else it
                                }
                            emojiOverlays.value =
                                emojiOverlays.value.map {
                                    if (it.id == id) it.copy(rotation = newRot) else it
                                }
                        }
                        OverlayDragMode.SCALE -> {
                            val cur = change.position
                            val d = (cur - Offset(
                                dragCenterX.value,
                                dragCenterY.value
                            )).getDistance().coerceAtLeast(1f)
                            // Scale follows the ratio of current to starting distance: starting at
                            // 100 px with scale 1.0, dragging out to 250 px gives 2.5, pulling in
                            // to 20 px gives 0.2, which is clamped up to 0.3, and anything above
                            // 6.0 is clamped to 6.0.
                            val newScale = (dragStartScale.value * (d / dragStartDist.value))
                                .coerceIn(0.3f, 6.0f)
                            textOverlays.value =
                                textOverlays.value.map {
                                    if (it.id == id) it.copy(scale = newScale) else it
                                }
                            emojiOverlays.value =
                                emojiOverlays.value.map {
                                    if (it.id == id) it.copy(scale = newScale) else it
                                }
                        }
                        // In NONE mode drags change nothing until a new gesture starts on an
                        // overlay or a handle.
                        OverlayDragMode.NONE -> Unit
                    }
                }
            )
        }
    }
}
