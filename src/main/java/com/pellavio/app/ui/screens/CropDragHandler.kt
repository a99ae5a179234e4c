/*
 * Turns drag gestures on a canvas into resizes of a rectangular crop box whose left, top, right
 * and bottom edges live in shared Compose MutableState. At drag start the touch point is matched
 * against the box corners and then its edges, and the chosen handle is stored in draggingHandle.
 * Each later drag event reads that handle and the optional aspect ratio, then moves the matching
 * edges. Every edge is clamped to stay inside canvasSize and at least 60 px from its opposite
 * edge. Drag end or cancel resets the handle to NONE, so an event with no live handle changes
 * nothing.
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
 * All eight states are owned by the caller, which reads them to draw the box; this handler only
 * writes them. handleTouchPx is the corner hit radius, and the edge and snap distances are scaled
 * from it. A null cropAspectRatio selects free resizing; a non-null value is width divided by
 * height.
 */
internal class CropDragHandler(
    private val handleTouchPx: Float,
    private val cropLeft: MutableState<Float>,
    private val cropTop: MutableState<Float>,
    private val cropRight: MutableState<Float>,
    private val cropBottom: MutableState<Float>,
    private val draggingHandle: MutableState<CropHandle>,
    private val canvasSize: MutableState<IntSize>,
    private val cropAspectRatio: MutableState<Float?>
) : PointerInputEventHandler {
    
    /**
     * Runs inside a pointerInput block; detectDragGestures suspends here and keeps handling
     * gestures until the pointer input is cancelled or restarted.
     */
    override suspend fun PointerInputScope.invoke() {
        // The corners list is ordered top-left, top-right, bottom-left, bottom-right, and the edge
        // branches below rely on those indices 0 to 3.
        detectDragGestures(
            onDragStart = { offset ->
                val l = cropLeft.value
                val t = cropTop.value
                val r = cropRight.value
                val b = cropBottom.value
                
                val corners = listOf(
                    Offset(l, t),
                    Offset(r, t),
                    Offset(l, b),
                    Offset(r, b)
                )

                // 边缘命中阈值与角点吸附范围
                val edgeThreshold = handleTouchPx * 0.6f
                val cornerResponseMargin = handleTouchPx * 1.8f
                
                draggingHandle.value = when {
                    (offset - corners[0]).getDistance() < handleTouchPx -> CropHandle.TOP_LEFT
                    (offset - corners[1]).getDistance() < handleTouchPx -> CropHandle.TOP_RIGHT
                    (offset - corners[2]).getDistance() < handleTouchPx -> CropHandle.BOTTOM_LEFT
                    (offset - corners[3]).getDistance() < handleTouchPx -> CropHandle.BOTTOM_RIGHT
                    // 未命中角点时按边判定，靠近角点的边缘触点吸附到该角
                    // TOP 边是否值得被值取
                    abs(offset.y - cropTop.value) < edgeThreshold && 
                        offset.x in cropLeft.value..cropRight.value -> {
                        // The result of snapHandleOnEdge is read as an index into corners, and
                        // only the two corners on the top edge, 0 and 1, are accepted. Any other
                        // value keeps the plain TOP handle. The edge branches are tried top,
                        // bottom, left, right, so on a box thinner than two edge thresholds the
                        // top edge wins.
                        when (snapHandleOnEdge(offset, corners, edgeThreshold, cornerResponseMargin)) {
                            0 -> CropHandle.TOP_LEFT
                            1 -> CropHandle.TOP_RIGHT
                            else -> CropHandle.TOP
                        }
                    }
                    // BOTTOM 边是否值得被值取
                    abs(offset.y - cropBottom.value) < edgeThreshold && 
                        offset.x in cropLeft.value..cropRight.value -> {
                        // Only indices 2 and 3, the bottom corners, snap here; any other result
                        // keeps the plain BOTTOM handle.
                        when (snapHandleOnEdge(offset, corners, edgeThreshold, cornerResponseMargin)) {
                            2 -> CropHandle.BOTTOM_LEFT
                            3 -> CropHandle.BOTTOM_RIGHT
                            else -> CropHandle.BOTTOM
                        }
                    }
                    // LEFT 边是否值得被值取
                    abs(offset.x - cropLeft.value) < edgeThreshold && 
                        offset.y in cropTop.value..cropBottom.value -> {
                        // The left edge accepts only indices 0 and 2, its own two corners.
                        when (snapHandleOnEdge(offset, corners, edgeThreshold, cornerResponseMargin)) {
                            0 -> CropHandle.TOP_LEFT
                            2 -> CropHandle.BOTTOM_LEFT
                            else -> CropHandle.LEFT
                        }
                    }
                    // RIGHT 边是否值得被值取
                    abs(offset.x - cropRight.value) < edgeThreshold && 
                        offset.y in cropTop.value..cropBottom.value -> {
                        // The right edge accepts only indices 1 and 3.
                        when (snapHandleOnEdge(offset, corners, edgeThreshold, cornerResponseMargin)) {
                            1 -> CropHandle.TOP_RIGHT
                            3 -> CropHandle.BOTTOM_RIGHT
                            else -> CropHandle.RIGHT
                        }
                    }
                    else -> CropHandle.NONE
                }
            },
            onDragEnd = {
                draggingHandle.value = CropHandle.NONE
            },
            onDragCancel = {
                draggingHandle.value = CropHandle.NONE
            },
            onDrag = { _, dragAmount ->
                val maxW = canvasSize.value.width.toFloat()
                val maxH = canvasSize.value.height.toFloat()
                val aspect = cropAspectRatio.value

                // 将拖动偏移应用到选区边界，最小尺寸 60px，且不超出画布
                if (aspect != null) {
                    // 等比逻辑：按固定宽高比联动调整另一方向
                    when (draggingHandle.value) {
                        // In ratio mode a corner is driven by the horizontal drag alone and
                        // dragAmount.y is ignored; the height follows from the width. Example:
                        // right 400, left 100, drag x -20 gives nl 80 and width 320. With aspect
                        // 1.6 the height is 200, so with bottom 500 the new top is 300. The right
                        // and bottom edges stay fixed as the anchor.
                        CropHandle.TOP_LEFT -> {
                            val maxLeft = cropRight.value - 60f
                            val nl = (cropLeft.value + dragAmount.x).coerceIn(0f, maxLeft)
                            val nWidth = cropRight.value - nl
                            val nHeight = nWidth / aspect
                            
                            val maxTop = cropBottom.value - 60f
                            // The top is placed from the fixed bottom, then clamped to the canvas
                            // top and to the 60 px minimum. If this clamp applies, the final
                            // height differs from nWidth / aspect.
                            val nt = (cropBottom.value - nHeight).coerceIn(0f, maxTop)
                            
                            cropLeft.value = nl
                            cropTop.value = nt
                        }
                        // This mirrors TOP_LEFT with the left and bottom edges as anchor. The
                        // right edge is clamped between left + 60 and the canvas width.
                        CropHandle.TOP_RIGHT -> {
                            val minRight = cropLeft.value + 60f
                            val nr = (cropRight.value + dragAmount.x).coerceIn(minRight, maxW)
                            val nWidth = nr - cropLeft.value
                            val nHeight = nWidth / aspect
                            
                            val maxTop = cropBottom.value - 60f
                            val nt = (cropBottom.value - nHeight).coerceIn(0f, maxTop)
                            
                            cropRight.value = nr
                            cropTop.value = nt
                        }
                        // The left edge moves with the drag as in TOP_LEFT, but the top stays
                        // fixed and the bottom is set to top + nHeight, capped at the canvas
                        // height.
                        CropHandle.BOTTOM_LEFT -> {
                            val maxLeft = cropRight.value - 60f
                            val nl = (cropLeft.value + dragAmount.x).coerceIn(0f, maxLeft)
                            val nWidth = cropRight.value - nl
                            val nHeight = nWidth / aspect
                            
                            val minBottom = cropTop.value + 60f
                            val nb = (cropTop.value + nHeight).coerceIn(minBottom, maxH)

                            cropLeft.value = nl
                            cropBottom.value = nb
                        }
                        // Only the left and top edges stay fixed. Both the right and bottom edges
                        // grow from them, limited by maxW and maxH.
                        CropHandle.BOTTOM_RIGHT -> {
                            val minRight = cropLeft.value + 60f
                            val nr = (cropRight.value + dragAmount.x).coerceIn(minRight, maxW)
                            val nWidth = nr - cropLeft.value
                            val nHeight = nWidth / aspect
                            
                            val minBottom = cropTop.value + 60f
                            val nb = (cropTop.value + nHeight).coerceIn(minBottom, maxH)
                            
                            cropRight.value = nr
                            cropBottom.value = nb
                        }
                        // Dragging an edge in ratio mode rescales the other axis symmetrically
                        // about the box centre. Example: left 100, right 300, top 100, bottom 300,
                        // aspect 1, drag y -20. That gives nt 80, height 220 and width 220, so the
                        // new left and right are 90 and 310.
                        CropHandle.TOP -> {
                            val maxTop = cropBottom.value - 60f
                            val nt = (cropTop.value + dragAmount.y).coerceIn(0f, maxTop)
                            val nHeight = cropBottom.value - nt
                            val nWidth = nHeight * aspect
                            
                            // 按新高度求宽度并以中心对称展开；越出画布则保持原宽度
                            val nl = cropLeft.value
                            val nr = cropRight.value
                            val cx = (nl + nr) / 2f
                            val targetNl = cx - (nWidth / 2f)
                            val targetNr = cx + (nWidth / 2f)
                            // The new width is applied only if both sides stay on the canvas and
                            // the width is at least 60. Otherwise only the top moves, and the box
                            // changes height without a matching width change.
                            if (targetNl >= 0f && targetNr <= maxW && nWidth >= 60f) {
                                cropLeft.value = targetNl
                                cropRight.value = targetNr
                            }
                            // The top is written after the width check, so the vertical move
                            // happens even when the width update is skipped.
                            cropTop.value = nt
                        }
                        // The BOTTOM case matches TOP, but it moves the bottom edge within top +
                        // 60 to maxH. The width is centred on the current horizontal midpoint.
                        CropHandle.BOTTOM -> {
                            val minBot = cropTop.value + 60f
                            val nb = (cropBottom.value + dragAmount.y).coerceIn(minBot, maxH)
                            val nHeight = nb - cropTop.value
                            val nWidth = nHeight * aspect
                            
                            val nl = cropLeft.value
                            val nr = cropRight.value
                            val cx = (nl + nr) / 2f
                            val targetNl = cx - (nWidth / 2f)
                            val targetNr = cx + (nWidth / 2f)
                            if (targetNl >= 0f && targetNr <= maxW && nWidth >= 60f) {
                                cropLeft.value = targetNl
                                cropRight.value = targetNr
                            }
                            cropBottom.value = nb
                        }
                        // This is the horizontal counterpart of TOP. The left edge moves freely
                        // within 0 to right - 60, and the height nWidth / aspect is spread evenly
                        // about the vertical centre.
                        CropHandle.LEFT -> {
                            val maxLeft = cropRight.value - 60f
                            val nl = (cropLeft.value + dragAmount.x).coerceIn(0f, maxLeft)
                            val nWidth = cropRight.value - nl
                            val nHeight = nWidth / aspect
                            
                            val nt = cropTop.value
                            val nb = cropBottom.value
                            val cy = (nt + nb) / 2f
                            val targetNt = cy - (nHeight / 2f)
                            val targetNb = cy + (nHeight / 2f)
                            // The height is applied only if it stays inside the canvas and is at
                            // least 60. Otherwise only the left edge is written.
                            if (targetNt >= 0f && targetNb <= maxH && nHeight >= 60f) {
                                cropTop.value = targetNt
                                cropBottom.value = targetNb
                            }
                            cropLeft.value = nl
                        }
                        // The RIGHT case matches LEFT with the right edge clamped between left +
                        // 60 and maxW. The top and bottom are re-centred under the same fit test.
                        CropHandle.RIGHT -> {
                            val minRight = cropLeft.value + 60f
                            val nr = (cropRight.value + dragAmount.x).coerceIn(minRight, maxW)
                            val nWidth = nr - cropLeft.value
                            val nHeight = nWidth / aspect
                            
                            val nt = cropTop.value
                            val nb = cropBottom.value
                            val cy = (nt + nb) / 2f
                            val targetNt = cy - (nHeight / 2f)
                            val targetNb = cy + (nHeight / 2f)
                            if (targetNt >= 0f && targetNb <= maxH && nHeight >= 60f) {
                                cropTop.value = targetNt
                                cropBottom.value = targetNb
                            }
                            cropRight.value = nr
                        }
                        else -> {}
                    }
                } else {
                    // 自由比例逻辑：各角、各边独立调整
                    when (draggingHandle.value) {
                        // In free mode each axis is clamped on its own against the opposite edge's
                        // current value. A corner therefore moves both of its edges by the raw
                        // drag, so a drag of (15, -10) shifts left by 15 and top by -10, unless a
                        // limit is reached.
                        CropHandle.TOP_LEFT -> {
                            cropLeft.value = (cropLeft.value + dragAmount.x).coerceIn(0f, cropRight.value - 60f)
                            cropTop.value = (cropTop.value + dragAmount.y).coerceIn(0f, cropBottom.value - 60f)
                        }
                        CropHandle.TOP_RIGHT -> {
                            cropRight.value = (cropRight.value + dragAmount.x).coerceIn(cropLeft.value + 60f, maxW)
                            cropTop.value = (cropTop.value + dragAmount.y).coerceIn(0f, cropBottom.value - 60f)
                        }
                        CropHandle.BOTTOM_LEFT -> {
                            cropLeft.value = (cropLeft.value + dragAmount.x).coerceIn(0f, cropRight.value - 60f)
                            cropBottom.value = (cropBottom.value + dragAmount.y).coerceIn(cropTop.value + 60f, maxH)
                        }
                        CropHandle.BOTTOM_RIGHT -> {
                            cropRight.value = (cropRight.value + dragAmount.x).coerceIn(cropLeft.value + 60f, maxW)
                            cropBottom.value = (cropBottom.value + dragAmount.y).coerceIn(cropTop.value + 60f, maxH)
                        }
                        // Edge handles change one coordinate only. The canvas bounds and the 60 px
                        // minimum are the only limits.
                        CropHandle.TOP -> {
                            cropTop.value = (cropTop.value + dragAmount.y).coerceIn(0f, cropBottom.value - 60f)
                        }
                        CropHandle.BOTTOM -> {
                            cropBottom.value = (cropBottom.value + dragAmount.y).coerceIn(cropTop.value + 60f, maxH)
                        }
                        // Here dragAmount.y has no effect; only horizontal motion moves the left
                        // edge.
                        CropHandle.LEFT -> {
                            cropLeft.value = (cropLeft.value + dragAmount.x).coerceIn(0f, cropRight.value - 60f)
                        }
                        // A NONE handle, set when the drag started away from the box, falls
                        // through to the empty else branch. The drag is then ignored.
                        CropHandle.RIGHT -> {
                            cropRight.value = (cropRight.value + dragAmount.x).coerceIn(cropLeft.value + 60f, maxW)
                        }
                        else -> {}
                    }
                }
            }
        )
    }
}
