/*
 * Shows a full-screen editor where the user draws freehand strokes over a bitmap, picks a stroke
 * width and a colour, undoes strokes, and then sends or closes. The class keeps references to
 * state that the caller passes in: the bitmap, the measured canvas size, the in-progress path, the
 * committed strokes, the colour, the width and the sending flag. invoke() reads and writes that
 * state. Drag input goes to DrawGestureHandler, which works on currentAndroidPath and drawnPaths,
 * and the Canvas redraws both. Tapping send copies the strokes and the canvas size, then launches
 * sendEditedImage in coroutineScope.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Path
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * The state objects are shared with the caller, so any change made here is visible to it.
 * strokeSizes and palette are the choices that the bottom toolbar shows.
 */
internal class ImageEditorDialogContent(
    private val sourceBitmap: MutableState<Bitmap?>,
    private val canvasWidthPx: MutableIntState,
    private val canvasHeightPx: MutableIntState,
    private val currentAndroidPath: MutableState<Path?>,
    private val drawnPaths: SnapshotStateList<DrawnPath>,
    private val currentColor: MutableState<Color>,
    private val currentStrokeWidth: MutableFloatState,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val isGroup: Boolean,
    private val viewModel: MainViewModel,
    private val chatId: String,
    private val onDismiss: () -> Unit,
    private val isSending: MutableState<Boolean>,
    private val strokeSizes: List<Float>,
    private val palette: List<Color>
) {

    /**
     * Declared as an operator so that an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // Reading the bitmap once means the Canvas lambda and the loading overlay use the same
        // value in one composition. The read also makes this scope recompose when the bitmap
        // arrives.
        val bmp = sourceBitmap.value
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {

            // ── Canvas drawing surface ─────────────────────────────────
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { coords ->
                        canvasWidthPx.intValue = coords.size.width
                        // The size is measured in pixels and kept in shared state so that the send
                        // action can hand sendEditedImage the size of the surface the strokes were
                        // drawn on.
                        canvasHeightPx.intValue = coords.size.height
                    }
                    // Build the in-progress stroke while dragging, commit it on release
                    .pointerInput(Unit, remember { DrawGestureHandler(currentAndroidPath, drawnPaths, currentColor, currentStrokeWidth) })
            ) {
                    // While the bitmap is null, only the strokes are drawn, and the overlay at the
                    // bottom shows a spinner.
                    if (bmp != null) {
                        val imgBmp = bmp.asImageBitmap()
                        val bmpW = bmp.width.toFloat()
                        val bmpH = bmp.height.toFloat()
                        val canvasW = size.width
                        val canvasH = size.height
                        // This fits the whole image inside the canvas while keeping its aspect
                        // ratio. For example, a 1000x2000 canvas and a 2000x1000 bitmap give
                        // scales of 0.5 and 2.0, so 0.5 wins, the image is drawn at 1000x500,
                        // offsetX is 0 and offsetY is 750.
                        val scale = min(canvasW / bmpW, canvasH / bmpH)
                        // toInt truncates, so the drawn size can fall up to one pixel short of an
                        // exact fit.
                        val drawnW = (bmpW * scale).toInt()
                        val drawnH = (bmpH * scale).toInt()
                        // The offsets centre the fitted image and leave black bars along the
                        // longer axis.
                        val offsetX = ((canvasW - drawnW) / 2f).toInt()
                        val offsetY = ((canvasH - drawnH) / 2f).toInt()

                        // Draw background image
                        drawImage(
                            image = imgBmp,
                            srcOffset = IntOffset.Zero,
                            srcSize = IntSize(imgBmp.width, imgBmp.height),
                            dstOffset = IntOffset(offsetX, offsetY),
                            dstSize = IntSize(drawnW, drawnH)
                        )
                    }

                    // Draw all completed strokes
                    drawIntoCanvas { canvas ->
                        val nativeCanvas = canvas.nativeCanvas
                        // Strokes are drawn in list order, so later strokes sit on top of earlier
                        // ones. Reading the snapshot list during drawing makes the Canvas redraw
                        // when a stroke is added or undone.
                        drawnPaths.forEach { drawn ->
                            val paint = android.graphics.Paint().apply {
                                // Turns Compose's 0..1 float channels into Android's packed ARGB
                                // int. For example, an alpha of 1.0 becomes 255 and a red of 0.5
                                // becomes 127 after truncation.
                                color = drawn.color.alpha.let { a ->
                                    android.graphics.Color.argb(
                                        (a * 255).toInt(),
                                        (drawn.color.red * 255).toInt(),
                                        (drawn.color.green * 255).toInt(),
                                        (drawn.color.blue * 255).toInt()
                                    )
                                }
                                // Each stroke keeps its own width, so choosing another size later
                                // leaves committed strokes unchanged.
                                strokeWidth = drawn.strokeWidthPx
                                // STROKE outlines the path instead of filling it, and the round
                                // cap and join give smooth ends and corners.
                                style = android.graphics.Paint.Style.STROKE
                                strokeCap = android.graphics.Paint.Cap.ROUND
                                strokeJoin = android.graphics.Paint.Join.ROUND
                                isAntiAlias = true
                            }
                            // A new Paint is built for every stroke on every frame.
                            nativeCanvas.drawPath(drawn.path, paint)
                        }

                        // Draw in-progress stroke
                        currentAndroidPath.value?.let { p ->
                            val paint = android.graphics.Paint().apply {
                                // The in-progress stroke uses the currently selected colour and
                                // width, so it shows the latest toolbar choice.
                                color = currentColor.value.alpha.let { a ->
                                    android.graphics.Color.argb(
                                        (a * 255).toInt(),
                                        (currentColor.value.red * 255).toInt(),
                                        (currentColor.value.green * 255).toInt(),
                                        (currentColor.value.blue * 255).toInt()
                                    )
                                }
                                strokeWidth = currentStrokeWidth.floatValue
                                style = android.graphics.Paint.Style.STROKE
                                strokeCap = android.graphics.Paint.Cap.ROUND
                                strokeJoin = android.graphics.Paint.Join.ROUND
                                isAntiAlias = true
                            }
                            nativeCanvas.drawPath(p, paint)
                        }
                    }
            }

            // ── Top action bar (undo / send / close) ───────────────────
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Undo last stroke
                if (drawnPaths.isNotEmpty()) {
                    // The emptiness check runs again inside the click because the list can change
                    // between composition and the tap. removeAt(lastIndex) removes the most
                    // recently committed stroke.
                    IconButton(onClick = {
                        if (drawnPaths.isNotEmpty()) drawnPaths.removeAt(drawnPaths.lastIndex)
                    }) {
                        Icon(
                            Icons.AutoMirrored.Filled.Undo,
                            contentDescription = "Undo",
                            tint = Color.White
                        )
                    }
                }

                // Send / done
                if (isSending.value) {
                    // The spinner replaces the send button while sending, so a second tap cannot
                    // start another send.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(36.dp)
                            .padding(4.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                        // isSending is set before the launch so the next recomposition shows the
                        // spinner. toList() copies the strokes, so undoing or drawing during the
                        // send does not change what is sent. The width and height are read at tap
                        // time.
                        IconButton(onClick = {
                            isSending.value = true
                            val paths = drawnPaths.toList()
                            val width = canvasWidthPx.intValue
                            val height = canvasHeightPx.intValue
                            coroutineScope.launch {
                                // This gets the bitmap as state rather than as a value, and it
                                // also gets onDismiss.
                                sendEditedImage(
                                    width, height, isGroup, viewModel, chatId,
                                    onDismiss, sourceBitmap, context, paths
                                )
                            }
                        }) {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            contentDescription = "Send",
                            tint = Color.White
                        )
                    }
                }

                // Close editor
                IconButton(onClick = onDismiss) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Close editor",
                        tint = Color.White
                    )
                }
            }

            // ── Bottom toolbar ─────────────────────────────────────────
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .background(
                        Color.Black.copy(alpha = 0.6f),
                        RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Stroke size row
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection uses exact float equality, so a ring only shows as selected when
                    // currentStrokeWidth holds exactly one of the strokeSizes values.
                    strokeSizes.forEach { size ->
                        val isSelected = currentStrokeWidth.floatValue == size
                        // The selected ring grows from 32 to 38 dp, gets a 25% alpha tint of the
                        // current colour and a 2 dp border. Tapping a ring sets the width.
                        Box(
                            modifier = Modifier
                                .size(if (isSelected) 38.dp else 32.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isSelected) currentColor.value.copy(alpha = 0.25f)
                                    else Color.Transparent
                                )
                                .border(
                                    width = if (isSelected) 2.dp else 1.dp,
                                    color = Color.White,
                                    shape = CircleShape
                                )
                                .clickable { currentStrokeWidth.floatValue = size },
                            contentAlignment = Alignment.Center
                        ) {
                            // The inner dot previews the stroke size as size/3, clamped to 3..13
                            // dp. For example, 6 gives 3 dp, 24 gives 8 dp and 60 gives 13 dp. The
                            // dot is filled with the current colour.
                            Box(
                                modifier = Modifier
                                    .size((size / 3f).coerceIn(3f, 13f).dp)
                                    .clip(CircleShape)
                                    .background(currentColor.value)
                            )
                        }
                    }
                }

                // Colour palette row
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The index is ignored. A swatch counts as selected only when its Color equals
                    // the current colour exactly.
                    palette.forEachIndexed { _, color ->
                        val isSelected = currentColor.value == color
                        // The selected swatch grows from 30 to 38 dp and gets a 3 dp white border.
                        // Tapping a swatch sets the current colour.
                        Box(
                            modifier = Modifier
                                .size(if (isSelected) 38.dp else 30.dp)
                                .clip(CircleShape)
                                .background(color)
                                .then(
                                    if (isSelected) Modifier.border(
                                        3.dp, Color.White, CircleShape
                                    ) else Modifier
                                )
                                .clickable { currentColor.value = color }
                        )
                    }
                }
            }

            // ── Loading overlay ────────────────────────────────────────
            if (bmp == null) {
                // This centred spinner shows only while no bitmap is loaded. The Canvas and the
                // toolbars are still composed underneath it.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }
        }
    }
}
