/*
 * Turns pointer drags into edits of a crop rectangle held in four caller-owned MutableState
 * floats. When a drag starts, it works out which handle the touch grabbed and stores that in
 * draggingCropHandle. Each drag delta then moves only the coordinates that handle owns, clamped to
 * the size in boxSize and to a 60 px minimum width and height. When the drag ends, the handle is
 * reset to NONE.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/**
 * Keeps only references to caller-owned state and reads each through .value at event time, so a
 * rectangle or box size changed elsewhere between gestures is picked up without rebuilding the
 * handler.
 */
internal class StatusCropDragHandler(
    private val cropHandleTouchPx: Float,
    private val cropLeft: MutableState<Float>,
    private val cropTop: MutableState<Float>,
    private val cropRight: MutableState<Float>,
    private val cropBottom: MutableState<Float>,
    private val draggingCropHandle: MutableState<StatusCropHandle>,
    private val boxSize: MutableState<IntSize>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val hitRadius = cropHandleTouchPx
        // The radii scale with the touch size: with cropHandleTouchPx = 40, a corner grabs within
        // 40 px, an edge within 24 px of its line, and cornerEdgeRadius is 72 px.
        val edgeRadius = cropHandleTouchPx * 0.6f
        val cornerEdgeRadius = cropHandleTouchPx * 1.8f

        // The start test is ordered: all four corner circles come before any edge band, and the
        // edges go top, bottom, left, right. Where zones overlap on a small rectangle, the earlier
        // test wins, and a touch outside every zone yields NONE, which makes the drag a no-op.
        detectDragGestures(
            onDragStart = { offset ->
                val corners = listOf(
                    Offset(cropLeft.value, cropTop.value),      // 0 TL
                    Offset(cropRight.value, cropTop.value),     // 1 TR
                    Offset(cropLeft.value, cropBottom.value),   // 2 BL
                    Offset(cropRight.value, cropBottom.value)   // 3 BR
                )

                // Check corners
                draggingCropHandle.value =
                    when {
                        (offset - corners[0]).getDistance() < hitRadius -> StatusCropHandle.TOP_LEFT
                        (offset - corners[1]).getDistance() < hitRadius -> StatusCropHandle.TOP_RIGHT
                        (offset - corners[2]).getDistance() < hitRadius -> StatusCropHandle.BOTTOM_LEFT
                        (offset - corners[3]).getDistance() < hitRadius -> StatusCropHandle.BOTTOM_RIGHT
                        // Check edges (near top edge)
                        abs(offset.y - cropTop.value) < edgeRadius &&
                                offset.x in cropLeft.value..cropRight.value -> {
                            // An edge hit goes to snapHandleOnEdge. A result equal to the index of
                            // a corner on this edge (0 or 1 for the top) turns the grab into that
                            // corner, and any other result keeps the plain edge handle; the other
                            // three edges follow the same pattern.
                            when (snapHandleOnEdge(offset, corners, edgeRadius, cornerEdgeRadius)) { 0 -> StatusCropHandle.TOP_LEFT; 1 -> StatusCropHandle.TOP_RIGHT; else -> StatusCropHandle.TOP }
                        }
                        abs(offset.y - cropBottom.value) < edgeRadius &&
                                offset.x in cropLeft.value..cropRight.value -> {
                            when (snapHandleOnEdge(offset, corners, edgeRadius, cornerEdgeRadius)) { 2 -> StatusCropHandle.BOTTOM_LEFT; 3 -> StatusCropHandle.BOTTOM_RIGHT; else -> StatusCropHandle.BOTTOM }
                        }
                        abs(offset.x - cropLeft.value) < edgeRadius &&
                                offset.y in cropTop.value..cropBottom.value -> {
                            when (snapHandleOnEdge(offset, corners, edgeRadius, cornerEdgeRadius)) { 0 -> StatusCropHandle.TOP_LEFT; 2 -> StatusCropHandle.BOTTOM_LEFT; else -> StatusCropHandle.LEFT }
                        }
                        abs(offset.x - cropRight.value) < edgeRadius &&
                                offset.y in cropTop.value..cropBottom.value -> {
                            when (snapHandleOnEdge(offset, corners, edgeRadius, cornerEdgeRadius)) { 1 -> StatusCropHandle.TOP_RIGHT; 3 -> StatusCropHandle.BOTTOM_RIGHT; else -> StatusCropHandle.RIGHT }
                        }
                        else -> StatusCropHandle.NONE
                    }
            },
            onDragEnd = { draggingCropHandle.value = StatusCropHandle.NONE },
            onDrag = { _, offset ->
                val size = boxSize.value
                val w = size.width.toFloat()
                val h = size.height.toFloat()
                val minDim = 60f
                val handle = draggingCropHandle.value

                when (handle) {
                    StatusCropHandle.TOP_LEFT -> {
                        // Each moving edge is bounded by the box and by the opposite edge less
                        // minDim, so the rectangle stays inside the box and at least 60 px across:
                        // with cropLeft 100 and cropRight 300, a +250 drag gives 350, clamped to
                        // 240.
                        cropLeft.value = (cropLeft.value + offset.x).coerceIn(0f, cropRight.value - minDim)
                        cropTop.value = (cropTop.value + offset.y).coerceIn(0f, cropBottom.value - minDim)
                    }
                    StatusCropHandle.TOP_RIGHT -> {
                        // The right and bottom bounds come from the box width and height read at
                        // each drag event.
                        cropRight.value = (cropRight.value + offset.x).coerceIn(cropLeft.value + minDim, w)
                        cropTop.value = (cropTop.value + offset.y).coerceIn(0f, cropBottom.value - minDim)
                    }
                    StatusCropHandle.BOTTOM_LEFT -> {
                        cropLeft.value = (cropLeft.value + offset.x).coerceIn(0f, cropRight.value - minDim)
                        cropBottom.value = (cropBottom.value + offset.y).coerceIn(cropTop.value + minDim, h)
                    }
                    StatusCropHandle.BOTTOM_RIGHT -> {
                        cropRight.value = (cropRight.value + offset.x).coerceIn(cropLeft.value + minDim, w)
                        cropBottom.value = (cropBottom.value + offset.y).coerceIn(cropTop.value + minDim, h)
                    }
                    // An edge handle changes one coordinate only, so the other axis of the delta
                    // is ignored.
                    StatusCropHandle.TOP -> {
                        cropTop.value = (cropTop.value + offset.y).coerceIn(0f, cropBottom.value - minDim)
                    }
                    StatusCropHandle.BOTTOM -> {
                        cropBottom.value = (cropBottom.value + offset.y).coerceIn(cropTop.value + minDim, h)
                    }
                    StatusCropHandle.LEFT -> {
                        cropLeft.value = (cropLeft.value + offset.x).coerceIn(0f, cropRight.value - minDim)
                    }
                    StatusCropHandle.RIGHT -> {
                        cropRight.value = (cropRight.value + offset.x).coerceIn(cropLeft.value + minDim, w)
                    }
                    StatusCropHandle.NONE -> {} // No-op for NONE
                }
            }
        )
    }
}
