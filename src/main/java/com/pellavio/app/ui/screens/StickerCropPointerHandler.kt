/*
 * Turns pinch and drag gestures into zoom and pan on the shared crop state, keeping the image
 * covering the frame, then updates the normalized crop bounds through recomputeCrop. Rotation and
 * centroid from the gesture are ignored.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StickerCropPointerHandler(
    private val baseW: Float,
    private val baseH: Float,
    private val frameW: Float,
    private val frameH: Float,
    private val cropImgScaleDelegate: MutableFloatState,
    private val cropImgOffsetXDelegate: MutableFloatState,
    private val cropImgOffsetYDelegate: MutableFloatState,
    private val cropLeftDelegate: MutableFloatState,
    private val cropTopDelegate: MutableFloatState,
    private val cropRightDelegate: MutableFloatState,
    private val cropBottomDelegate: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
      detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
        cropImgScaleDelegate.floatValue = (cropImgScaleDelegate.floatValue * zoom).coerceIn(1f, 6f)
        val scaledW = baseW * cropImgScaleDelegate.floatValue
        val scaledH = baseH * cropImgScaleDelegate.floatValue
        // The pan limit is half the overhang at the new scale. For a width of 1800 and a frame of
        // 900 the offset stays within ±450. At +450 the image's left edge meets the frame's left
        // edge, and zooming out pulls an existing offset back in range.
        val maxTX = ((scaledW - frameW) / 2f).coerceAtLeast(0f)
        val maxTY = ((scaledH - frameH) / 2f).coerceAtLeast(0f)
        cropImgOffsetXDelegate.floatValue = (cropImgOffsetXDelegate.floatValue + pan.x).coerceIn(-maxTX, maxTX)
        cropImgOffsetYDelegate.floatValue = (cropImgOffsetYDelegate.floatValue + pan.y).coerceIn(-maxTY, maxTY)
        recomputeCrop(
            baseW, baseH, frameW, frameH,
            cropImgScaleDelegate, cropImgOffsetXDelegate, cropImgOffsetYDelegate,
            cropLeftDelegate, cropTopDelegate, cropRightDelegate, cropBottomDelegate,
        )
      }
    }
}
