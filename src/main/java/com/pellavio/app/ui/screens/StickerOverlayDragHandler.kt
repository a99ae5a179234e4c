/*
 * Turns a one-finger drag on the sticker canvas into a move, rotate or scale edit of the selected
 * text or emoji overlay, or selects the overlay under the finger when nothing is selected. The
 * mode is chosen once at drag start from hit tests against the selected overlay's handles and
 * body. The center, start angle, start distance, rotation and scale are saved in shared float
 * states at that point. Each later drag event reads those states, ignores the event if no overlay
 * is selected, and rewrites both overlay lists, replacing only entries with the selected id. Drag
 * end resets the mode to NONE.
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
 * Handles drag gestures on sticker overlays (text/emoji).
 * Supports: MOVE (inside overlay), ROTATE (from rotation handle), SCALE (from corner handles).
 */
internal class StickerOverlayDragHandler(
    private val activeToolDelegate: MutableState<StickerEditorTool>,
    private val densityFloat: Float,
    private val handleTouchRadius: Float,
    private val selectedOverlayIdDelegate: MutableState<String?>,
    private val textOverlaysDelegate: MutableState<List<StickerTextOverlay>>,
    private val emojiOverlaysDelegate: MutableState<List<StickerEmojiOverlay>>,
    private val overlayDragModeDelegate: MutableState<OverlayDragMode>,
    private val dragCenterXDelegate: MutableFloatState,
    private val dragCenterYDelegate: MutableFloatState,
    private val dragStartAngleDelegate: MutableFloatState,
    private val dragStartRotationDelegate: MutableFloatState,
    private val dragStartDistDelegate: MutableFloatState,
    private val dragStartScaleDelegate: MutableFloatState
) : @Suppress("DEPRECATION") PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tool is read once when this coroutine starts, and with the brush tool active no drag
        // detector is installed at all.
        if (activeToolDelegate.value != StickerEditorTool.BRUSH) {
            @Suppress("DEPRECATION")
            detectDragGestures(
                onDragStart = { offset ->
                    val selectedId = selectedOverlayIdDelegate.value
                    val info = if (selectedId != null) {
                        // Geometry of the selected overlay, supplying the center, rotation and
                        // scale used below; info is null when no id is selected.
                        getOverlayInfo(
                            selectedId,
                            textOverlaysDelegate.value,
                            emojiOverlaysDelegate.value,
                            densityFloat
                        )
                    } else {
                        null
                    }

                    if (info != null) {
                        val handle = handlePositions(info)
                        // Index 3 is the rotation handle; 0..2 are the corner (scale) handles
                        val rotation = handle[3]
                        // A second hit test with 22f and a radius of 1.8 times the touch radius.
                        // Its result triggers rotation when it equals 3 and scaling when it is in
                        // 0..2.
                        val snappedHandleIndex = snapHandleOnEdge(
                            offset,
                            handle,
                            22f,
                            handleTouchRadius * 1.8f
                        )
                        val hitsRotate =
                            (offset - rotation).getDistance() < handleTouchRadius ||
                                snappedHandleIndex == 3
                        // The first corner within the plain touch radius wins, then a snapped
                        // corner index, and -1 means no corner. With radius 30, a touch 20 px from
                        // corner 1 gives 1 even if the snap returned 2.
                        val handleIdx = handle.take(3).indexOfFirst { corner ->
                            (offset - corner).getDistance() < handleTouchRadius
                        }.takeIf { it >= 0 } ?: snappedHandleIndex.takeIf { it in 0..2 } ?: -1
                        val hitsCorner = handleIdx >= 0

                        // Rotation is tested before corners, so a touch that hits both starts a
                        // rotation.
                        if (hitsRotate) {
                            overlayDragModeDelegate.value = OverlayDragMode.ROTATE
                            dragCenterXDelegate.floatValue = info.cx
                            dragCenterYDelegate.floatValue = info.cy
                            // The start angle is in radians from the overlay center. onDrag
                            // measures later angles against it, not against the previous event.
                            dragStartAngleDelegate.floatValue = atan2(offset.y - info.cy, offset.x - info.cx)
                            dragStartRotationDelegate.floatValue = info.rotation
                        } else if (hitsCorner) {
                            overlayDragModeDelegate.value = OverlayDragMode.SCALE
                            dragCenterXDelegate.floatValue = info.cx
                            dragCenterYDelegate.floatValue = info.cy
                            // The floor of 1 keeps the later division in onDrag away from zero
                            // when the drag starts at the center.
                            dragStartDistDelegate.floatValue = (offset - Offset(info.cx, info.cy)).getDistance().coerceAtLeast(1f)
                            dragStartScaleDelegate.floatValue = info.scale
                        } else if (isInsideOverlay(offset, info)) {
                            overlayDragModeDelegate.value = OverlayDragMode.MOVE
                        } else {
                            // A touch outside the selected overlay only clears the selection. The
                            // rest of this drag does nothing, and it does not select another
                            // overlay in the same gesture.
                            selectedOverlayIdDelegate.value = null
                            overlayDragModeDelegate.value = OverlayDragMode.NONE
                        }
                    } else {
                        // With nothing selected, the overlay under the finger is selected and
                        // moves in this same drag.
                        val found = findOverlayAtPos(
                            offset,
                            textOverlaysDelegate.value,
                            emojiOverlaysDelegate.value,
                            densityFloat
                        )
                        if (found != null) {
                            selectedOverlayIdDelegate.value = found
                            overlayDragModeDelegate.value = OverlayDragMode.MOVE
                        } else {
                            // A drag that starts on empty space leaves the mode at NONE, so its
                            // events change nothing.
                            overlayDragModeDelegate.value = OverlayDragMode.NONE
                        }
                    }
                },
                onDragEnd = { overlayDragModeDelegate.value = OverlayDragMode.NONE },
                onDrag = { change, dragAmount ->
                    val selectedId = selectedOverlayIdDelegate.value ?: return@detectDragGestures
                    val mode = overlayDragModeDelegate.value

                    when (mode) {
                        // The raw per-event delta is added to the offset. Both lists are mapped
                        // because the selected id can be in either, and an entry with that id in
                        // each list moves in both.
                        OverlayDragMode.MOVE -> {
                            textOverlaysDelegate.value =
                                textOverlaysDelegate.value.map {
                                    if (it.id == selectedId) {
                                        it.copy(offset = Offset(it.offset.x + dragAmount.x, it.offset.y + dragAmount.y))
                                    } else {
                                        it
                                    }
                                }
                            emojiOverlaysDelegate.value =
                                emojiOverlaysDelegate.value.map {
                                    if (it.id == selectedId) {
                                        it.copy(offset = Offset(it.offset.x + dragAmount.x, it.offset.y + dragAmount.y))
                                    } else {
                                        it
                                    }
                                }
                        }

                        OverlayDragMode.ROTATE -> {
                            val currentAngle = atan2(
                                change.position.y - dragCenterYDelegate.floatValue,
                                change.position.x - dragCenterXDelegate.floatValue
                            )
                            // Rotation is absolute from the start, not accumulated. For example, a
                            // start angle of 0 and a current angle of π/2 give +90°, so a start
                            // rotation of 10 becomes 100. Results are not normalized, so crossing
                            // the ±π boundary of atan2 shifts the value by 360°.
                            val rotDelta = Math.toDegrees(
                                (currentAngle - dragStartAngleDelegate.floatValue).toDouble()
                            ).toFloat()
                            val newRotation = dragStartRotationDelegate.floatValue + rotDelta
                            textOverlaysDelegate.value =
                                textOverlaysDelegate.value.map {
                                    if (it.id == selectedId) it.copy(rotation = newRotation) else it
                                }
                            emojiOverlaysDelegate.value =
                                emojiOverlaysDelegate.value.map {
                                    if (it.id == selectedId) it.copy(rotation = newRotation) else it
                                }
                        }

                        OverlayDragMode.SCALE -> {
                            val currentDist = (change.position - Offset(dragCenterXDelegate.floatValue, dragCenterYDelegate.floatValue))
                                .getDistance()
                                .coerceAtLeast(1f)
                            // Scale comes from the ratio to the start distance, so it does not
                            // drift. A start distance of 100, a current distance of 200 and a
                            // start scale of 1.5 give 3.0, and results are clamped to 0.3..6.
                            val scaleFactor = currentDist / dragStartDistDelegate.floatValue
                            val newScale = (dragStartScaleDelegate.floatValue * scaleFactor).coerceIn(0.3f, 6f)
                            textOverlaysDelegate.value =
                                textOverlaysDelegate.value.map {
                                    if (it.id == selectedId) it.copy(scale = newScale) else it
                                }
                            emojiOverlaysDelegate.value =
                                emojiOverlaysDelegate.value.map {
                                    if (it.id == selectedId) it.copy(scale = newScale) else it
                                }
                        }

                        // Drags that started on empty space or outside the selected overlay fall
                        // through here and change nothing.
                        OverlayDragMode.NONE -> Unit
                    }
                }
            )
        }
    }
}
