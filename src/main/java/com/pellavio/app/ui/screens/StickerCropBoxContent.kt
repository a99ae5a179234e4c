/*
 * Draws a sticker crop view in which a frame with the sticker format's aspect ratio sits centered
 * in the box over an image the user can pan and zoom. Each composition derives the frame size and
 * the image's size at scale 1 from the box constraints. The scale and offset states are shared
 * with StickerCropPointerHandler and the reset effect, and both call recomputeCrop after changing
 * them, so the normalized crop bounds follow the view. The Canvas reads the same states, so
 * gestures redraw it.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Offsets are in pixels from the box center. bmpForCrop supplies only the aspect ratio and an
 * effect key, while cropImg is what gets drawn.
 */
@Composable
internal fun BoxWithConstraintsScope.StickerCropBoxContent(
    bmpForCrop: Bitmap,
    cropImg: ImageBitmap,
    stickerFormatDelegate: MutableState<StickerFormat>,
    cropImgScaleDelegate: MutableFloatState,
    cropImgOffsetXDelegate: MutableFloatState,
    cropImgOffsetYDelegate: MutableFloatState,
    cropLeftDelegate: MutableFloatState,
    cropTopDelegate: MutableFloatState,
    cropRightDelegate: MutableFloatState,
    cropBottomDelegate: MutableFloatState,
) {
    val cw = constraints.maxWidth.toFloat()
    val ch = constraints.maxHeight.toFloat()
    val cx = cw / 2f
    val cy = ch / 2f
    val fmt = stickerFormatDelegate.value
    // The frame is the largest rectangle of fmt.aspect (width/height) that fits in 90% of the box.
    // For a 1000x2000 box and aspect 1, the ratio is 900/1800 = 0.5, which is not above 1, so the
    // frame is 900x900.
    val frw = cw * 0.9f
    val frh = ch * 0.9f
    val frameW: Float
    val frameH: Float
    if (frw / frh > fmt.aspect) {
        frameW = frh * fmt.aspect
        frameH = frh
    } else {
        frameW = frw
        frameH = frw / fmt.aspect
    }
    val frameLeft = cx - frameW / 2f
    val frameTop = cy - frameH / 2f
    // A zero bitmap height gives an infinite or NaN aspect here.
    val bmpAspect = bmpForCrop.width.toFloat() / bmpForCrop.height.toFloat()
    // Base image size that covers the crop frame at scale 1.
    val baseW: Float
    val baseH: Float
    // The image is matched to the frame on its relatively shorter side so it covers the frame. For
    // a 2000x1000 bitmap and a 900x900 frame, the aspect 2 is above 1, so the base size is
    // 1800x900.
    if (bmpAspect > fmt.aspect) { baseH = frameH; baseW = frameH * bmpAspect }
    else { baseW = frameW; baseH = frameW / bmpAspect }

    // A change of format, box size or bitmap resets pan and zoom and recomputes the crop bounds
    // for the new geometry.
    LaunchedEffect(stickerFormatDelegate.value, cw, ch, bmpForCrop) {
        cropImgScaleDelegate.floatValue = 1f
        cropImgOffsetXDelegate.floatValue = 0f
        cropImgOffsetYDelegate.floatValue = 0f
        recomputeCrop(
            baseW, baseH, frameW, frameH,
            cropImgScaleDelegate, cropImgOffsetXDelegate, cropImgOffsetYDelegate,
            cropLeftDelegate, cropTopDelegate, cropRightDelegate, cropBottomDelegate,
        )
    }
    // The handler is rebuilt only when the derived sizes change, while the pointerInput keys
    // restart gesture detection when their inputs change.
    val cropPointerHandler = remember(baseW, baseH, frameW, frameH) {
        StickerCropPointerHandler(
            baseW, baseH, frameW, frameH,
            cropImgScaleDelegate, cropImgOffsetXDelegate, cropImgOffsetYDelegate,
            cropLeftDelegate, cropTopDelegate, cropRightDelegate, cropBottomDelegate,
        )
    }
    Canvas(
        modifier = Modifier.fillMaxSize()
            .pointerInput(stickerFormatDelegate.value, cw, ch, bmpForCrop, block = cropPointerHandler)
    ) {
        // The image is centered on the box center and shifted by the pan offset.
        val scaledDrawW = baseW * cropImgScaleDelegate.floatValue
        val scaledDrawH = baseH * cropImgScaleDelegate.floatValue
        val drawX = cx + cropImgOffsetXDelegate.floatValue - scaledDrawW / 2f
        val drawY = cy + cropImgOffsetYDelegate.floatValue - scaledDrawH / 2f
        val fLeft = frameLeft
        val fTop = frameTop
        val fRight = frameLeft + frameW
        val fBot = frameTop + frameH

        // Draw the image clipped to the crop frame, then restore the previous clip.
        val dc = drawContext
        // The saved size is reassigned after restore so the clip cannot leave the draw scope
        // altered.
        val prevSize = dc.size
        dc.canvas.save()
        try {
            dc.transform.clipRect(fLeft, fTop, fRight, fBot, ClipOp.Intersect)
            drawImage(
                image = cropImg,
                dstOffset = IntOffset(drawX.roundToInt(), drawY.roundToInt()),
                dstSize = IntSize(scaledDrawW.roundToInt(), scaledDrawH.roundToInt()),
            )
        } finally {
            dc.canvas.restore()
            dc.size = prevSize
        }

        // Dim the 4 strips around the crop frame.
        val dimColor = Color.Black.copy(alpha = 0.55f)
        // The top and bottom strips span the full width, and the side strips cover only the
        // frame's height, so none of them overlap.
        drawRect(color = dimColor, topLeft = Offset.Zero, size = Size(size.width, fTop))
        drawRect(
            color = dimColor,
            topLeft = Offset(0f, fBot),
            size = Size(size.width, size.height - fBot),
        )
        drawRect(color = dimColor, topLeft = Offset(0f, fTop), size = Size(fLeft, frameH))
        drawRect(color = dimColor, topLeft = Offset(fRight, fTop), size = Size(size.width - fRight, frameH))

        drawRect(
            color = Color.White,
            topLeft = Offset(fLeft, fTop),
            size = Size(frameW, frameH),
            style = Stroke(width = 2.dp.toPx()),
        )
        // Two lines in each direction divide the frame into thirds.
        for (i in 1..2) {
            val lc = Color.White.copy(alpha = 0.25f)
            drawLine(lc, Offset(fLeft + (frameW / 3f) * i, fTop), Offset(fLeft + (frameW / 3f) * i, fBot), strokeWidth = 1f)
            drawLine(lc, Offset(fLeft, fTop + (frameH / 3f) * i), Offset(fRight, fTop + (frameH / 3f) * i), strokeWidth = 1f)
        }
    }
}

/**
 * Maps the crop frame onto the scaled and panned image and stores the result as
 * normalized 0..1 crop bounds.
 */
internal fun recomputeCrop(
    baseW: Float,
    baseH: Float,
    frameW: Float,
    frameH: Float,
    cropImgScale: MutableFloatState,
    cropImgOffsetX: MutableFloatState,
    cropImgOffsetY: MutableFloatState,
    cropLeft: MutableFloatState,
    cropTop: MutableFloatState,
    cropRight: MutableFloatState,
    cropBottom: MutableFloatState,
) {
    val drawW = baseW * cropImgScale.floatValue
    val drawH = baseH * cropImgScale.floatValue
    // drawX is the frame's left edge measured from the image's left edge. With drawW 1800, frameW
    // 900 and offset 0 it is 450, giving left 0.25 and right 0.75.
    val drawX = drawW / 2f - frameW / 2f - cropImgOffsetX.floatValue
    val drawY = drawH / 2f - frameH / 2f - cropImgOffsetY.floatValue
    // Clamping keeps the bounds in 0..1 even if the frame overhangs the image.
    cropLeft.floatValue = (drawX / drawW).coerceIn(0f, 1f)
    cropTop.floatValue = (drawY / drawH).coerceIn(0f, 1f)
    cropRight.floatValue = ((drawX + frameW) / drawW).coerceIn(0f, 1f)
    cropBottom.floatValue = ((drawY + frameH) / drawH).coerceIn(0f, 1f)
}
