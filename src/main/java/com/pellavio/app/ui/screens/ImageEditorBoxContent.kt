/*
 * Lays out the image editor's working area. The image is sized to fit the available space at its
 * aspect ratio, and above it sits either a freehand drawing layer or a crop overlay, with
 * draggable text overlays on top. All editing state comes from the caller as MutableState objects
 * or snapshot lists, so this composable only reads and writes them. Drawing and crop gestures go
 * to DrawingInputHandler and CropDragHandler, which receive the same state objects, and both
 * canvases publish their measured size through canvasSize.
 */
package com.pellavio.app.ui.screens

import android.graphics.Path as AndroidPath
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
internal fun BoxWithConstraintsScope.ImageEditorBoxContent(
    currentImageUri: MutableState<Uri>,
    imageAspectRatio: MutableState<Float?>,
    activeTool: MutableState<EditorTool>,
    canvasSize: MutableState<IntSize>,
    currentColor: MutableState<Color>,
    strokeWidth: MutableState<Float>,
    currentAndroidPath: MutableState<AndroidPath?>,
    currentPath: MutableState<Path?>,
    strokes: SnapshotStateList<DrawingStroke>,
    cropInitialized: MutableState<Boolean>,
    cropLeft: MutableState<Float>,
    cropTop: MutableState<Float>,
    cropRight: MutableState<Float>,
    cropBottom: MutableState<Float>,
    draggingHandle: MutableState<CropHandle>,
    cropAspectRatio: MutableState<Float?>,
    textOverlays: SnapshotStateList<TextOverlay>,
    handleTouchPx: Float,
    primaryColor: Color,
    handleVisualRadius: Float,
) {
    val imgAr = imageAspectRatio.value
    // Bound the canvas on the correct axis so it's never taller / wider than
    // the parent BoxWithConstraints region (which fillMaxSize wouldn't do on
    // its own — fillMaxSize fills the parent regardless of aspect ratio).
    val canvasModifier = if (imgAr != null) {
        // Checks whether filling the full width would leave the height within bounds. For example,
        // in a 400×500 dp area a ratio of 1.5 needs about 267 dp of height, so the box fills the
        // width. A ratio of 0.5 would need 800 dp, so the box fills the height and ends up 250 dp
        // wide.
        if (maxWidth / imgAr <= maxHeight) {
            Modifier
                .fillMaxWidth()
                .aspectRatio(imgAr)
        } else {
            Modifier
                .fillMaxHeight()
                .aspectRatio(imgAr)
        }
    } else {
        // With no known ratio the box takes the whole area, and the image's own Fit scaling then
        // decides where it sits inside.
        Modifier.fillMaxSize()
    }
    Box(
        modifier = canvasModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // When the box already has the image's ratio, Fit scaling makes the image cover the box
        // exactly, so canvas coordinates line up with the picture.
        AsyncImage(
            model = currentImageUri.value,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )

        // Only one interactive layer is composed at a time; every tool other than DRAW shows the
        // crop overlay.
        if (activeTool.value == EditorTool.DRAW) {
            // Created once per entry into this branch with no keys. It holds state objects rather
            // than their values, so it still sees later color, width and stroke changes through
            // them.
            val drawingHandler = remember {
                DrawingInputHandler(
                    currentAndroidPath,
                    currentPath,
                    strokes,
                    currentColor,
                    strokeWidth
                )
            }
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { coords -> canvasSize.value = coords.size }
                    .pointerInput(currentColor.value, strokeWidth.value, drawingHandler)
            ) {
                // Committed strokes are drawn in list order, each with its own saved color and
                // width. Reading the list here makes the canvas redraw when strokes are added.
                for (stroke in strokes) {
                    drawPath(
                        path = stroke.path,
                        color = stroke.color,
                        style = Stroke(
                            width = stroke.strokeWidth,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
                // The in-progress path is drawn last, over the committed strokes, using the live
                // color and width.
                currentPath.value?.let { path ->
                    drawPath(
                        path = path,
                        color = currentColor.value,
                        style = Stroke(
                            width = strokeWidth.value,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
            }
        } else {
            // Delegates to the caller's state, so the one-time crop setup survives switching to
            // DRAW and back.
            var didInitCrop by cropInitialized

            // Rebuilt only when the touch radius changes; every other argument is a state object
            // the handler reads at gesture time.
            val cropDragHandler = remember(handleTouchPx) {
                CropDragHandler(
                    handleTouchPx,
                    cropLeft, cropTop, cropRight, cropBottom,
                    draggingHandle, canvasSize, cropAspectRatio
                )
            }
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { coords ->
                        canvasSize.value = coords.size
                        // Runs on the first layout only and sets the crop to the full canvas in
                        // pixels, for example 0, 0, 1080, 720. Later size changes do not reset the
                        // rectangle.
                        if (!didInitCrop) {
                            cropLeft.value = 0f
                            cropTop.value = 0f
                            cropRight.value = coords.size.width.toFloat()
                            cropBottom.value = coords.size.height.toFloat()
                            didInitCrop = true
                        }
                    }
                    .pointerInput(Unit, cropDragHandler)
            ) {
                val w = size.width
                val h = size.height
                // Darkened border outside crop
                drawRect(Color.Black.copy(alpha = 0.55f), Offset(0f, 0f), Size(w, cropTop.value))
                drawRect(Color.Black.copy(alpha = 0.55f), Offset(0f, cropBottom.value), Size(w, h - cropBottom.value))
                drawRect(Color.Black.copy(alpha = 0.55f), Offset(0f, cropTop.value), Size(cropLeft.value, cropBottom.value - cropTop.value))
                drawRect(Color.Black.copy(alpha = 0.55f), Offset(cropRight.value, cropTop.value), Size(w - cropRight.value, cropBottom.value - cropTop.value))
                // Crop rectangle border
                drawRect(
                    Color.White,
                    Offset(cropLeft.value, cropTop.value),
                    Size(cropRight.value - cropLeft.value, cropBottom.value - cropTop.value),
                    style = Stroke(width = 2f)
                )
                // Grid lines (rule of thirds)
                val gridW = (cropRight.value - cropLeft.value) / 3f
                // Divides the crop into thirds. For a crop from x = 100 to x = 400, the vertical
                // lines fall at 200 and 300.
                val gridH = (cropBottom.value - cropTop.value) / 3f
                for (i in 1..2) {
                    drawLine(Color.White.copy(alpha = 0.35f), Offset(cropLeft.value + gridW * i, cropTop.value), Offset(cropLeft.value + gridW * i, cropBottom.value), strokeWidth = 1f)
                    drawLine(Color.White.copy(alpha = 0.35f), Offset(cropLeft.value, cropTop.value + gridH * i), Offset(cropRight.value, cropTop.value + gridH * i), strokeWidth = 1f)
                }
                val handleRadius = handleVisualRadius
                val corners = listOf(
                    Offset(cropLeft.value, cropTop.value),
                    Offset(cropRight.value, cropTop.value),
                    Offset(cropLeft.value, cropBottom.value),
                    Offset(cropRight.value, cropBottom.value)
                )
                // Each handle is built from layered circles: a dark halo 5 px wider, a white disc,
                // a dark outline, and a primary-colored dot at 35% of the radius. Only
                // handleVisualRadius sets the drawn size; handleTouchPx, the hit size, goes to the
                // drag handler.
                for (corner in corners) {
                    drawCircle(Color.Black.copy(alpha = 0.35f), handleRadius + 5f, corner)
                    drawCircle(Color.White, handleRadius, corner)
                    drawCircle(Color.Black.copy(alpha = 0.5f), handleRadius, corner, style = Stroke(width = 2.5f))
                    drawCircle(primaryColor, handleRadius * 0.35f, corner)
                }
            }
        }

        // Overlays are placed after the canvas, so they sit above the image and the active layer.
        for ((index, overlay) in textOverlays.withIndex()) {
            // Local position keyed on the overlay id and seeded from overlay.offset. If the
            // overlay is replaced with one of the same id, this value keeps its old position.
            var offset by remember(overlay.id) { mutableStateOf(overlay.offset) }
            // The handler gets the list, the index and getter/setter lambdas for the local offset,
            // and it is rebuilt when the index or the overlay changes.
            val handler = remember(index, overlay) {
                OverlayDragHandler(textOverlays, index, overlay, { offset }, { offset = it })
            }
            Text(
                text = overlay.text,
                modifier = Modifier
                    .offset { IntOffset(offset.x.toInt(), offset.y.toInt()) }
                    .pointerInput(overlay.id, handler),
                style = TextStyle(
                    color = overlay.color,
                    fontSize = overlay.textSizeSp.sp,
                    fontWeight = FontWeight.Bold,
                    shadow = Shadow(color = Color.Black, offset = Offset(2f, 2f), blurRadius = 4f)
                )
            )
        }
    }
}
