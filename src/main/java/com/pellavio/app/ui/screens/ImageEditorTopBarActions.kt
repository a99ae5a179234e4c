/*
 * Draws the image editor's top-bar buttons from state holders that the caller owns and passes in,
 * reading them to choose what to show and writing them when a button is tapped. The tool in
 * activeTool decides the set: DRAW shows undo, text and colour buttons, and CROP shows rotate and
 * an aspect-ratio menu. The mode toggle and send button always appear. Rotation and sending are
 * handed to rotateImageCW90 and saveAndSend, which get the holders themselves rather than copies
 * of their values. The send button stays disabled while isSending is true.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

// Top bar actions of the image editor: draw tools, crop tools, mode toggle and send.
internal class ImageEditorTopBarActions(
    private val scope: CoroutineScope,
    private val context: Context,
    private val savedStates: MutableMap<Int, EditorSavedState>,
    private val imageUris: List<Uri>,
    private val viewModel: MainViewModel,
    private val isGroup: Boolean,
    private val partnerId: String,
    private val navController: NavController,
    private val activeTool: MutableState<EditorTool>,
    private val strokes: SnapshotStateList<DrawingStroke>,
    private val showTextDialog: MutableState<Boolean>,
    private val showBrushSlider: MutableState<Boolean>,
    private val currentColor: MutableState<Color>,
    private val currentImageUri: MutableState<Uri>,
    private val textOverlays: SnapshotStateList<TextOverlay>,
    private val cropInitialized: MutableState<Boolean>,
    private val imageAspectRatio: MutableState<Float?>,
    private val showAspectDropdown: MutableState<Boolean>,
    private val cropAspectRatio: MutableState<Float?>,
    private val canvasSize: MutableState<IntSize>,
    private val cropLeft: MutableState<Float>,
    private val cropRight: MutableState<Float>,
    private val cropTop: MutableState<Float>,
    private val cropBottom: MutableState<Float>,
    private val isSending: MutableState<Boolean>,
    private val currentIndex: MutableIntState,
    private val captionText: MutableState<String>
) {
    /**
     * Called as an operator extension on RowScope, so a caller inside a Row can write instance()
     * to emit the buttons in order. Recomposes whenever activeTool, isSending, currentColor,
     * showAspectDropdown or imageAspectRatio change, since it reads them.
     */
    @Composable
    operator fun RowScope.invoke() {
        if (activeTool.value == EditorTool.DRAW) {
            // Pops only the most recent stroke. The emptiness check makes a tap with no strokes do
            // nothing.
            IconButton(onClick = remember { { if (strokes.isNotEmpty()) strokes.removeLastOrNull() } }) {
                Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = "Undo")
            }
            IconButton(onClick = remember { { showTextDialog.value = true } }) {
                Icon(Icons.Default.TextFields, contentDescription = "Text")
            }
            // Toggles the brush slider. The icon is tinted with currentColor, so the button also
            // shows the active colour.
            IconButton(onClick = remember { { showBrushSlider.value = !showBrushSlider.value } }) {
                Icon(
                    Icons.Default.Palette, contentDescription = "Color",
                    tint = currentColor.value
                )
            }
        }
        if (activeTool.value == EditorTool.CROP) {
            // Keyed on scope and context only. The state holders are stable objects, so the lambda
            // keeps seeing their current values.
            IconButton(onClick = remember(scope, context) {
                {
                    rotateImageCW90(
                        scope, context, currentImageUri, strokes,
                        textOverlays, cropInitialized, imageAspectRatio
                    )
                }
            }) {
                Icon(Icons.Default.RotateRight, contentDescription = "Rotate")
            }
            Box {
                IconButton(onClick = remember { { showAspectDropdown.value = true } }) {
                    Icon(
                        Icons.Default.AspectRatio,
                        contentDescription = "Aspect ratio"
                    )
                }
                // Opens from showAspectDropdown, and both dismissal and any item choice close it
                // by clearing that flag.
                DropdownMenu(
                    expanded = showAspectDropdown.value,
                    onDismissRequest = remember { { showAspectDropdown.value = false } }) {
                    // Rebuilt on every composition, so "Original" tracks imageAspectRatio. Until
                    // that ratio is known it carries 0f and acts like "Free". Each ratio is width
                    // divided by height, so 4:5 is 0.8 and 16:9 is about 1.778.
                    val ratios = listOf(
                        0f    to "Free",
                        (imageAspectRatio.value ?: 0f) to "Original",
                        1f    to "1:1",
                        4f/5f to "4:5",
                        16f/9f to "16:9",
                        4f/3f to "4:3",
                        3f/4f to "3:4",
                        9f/16f to "9:16"
                    )
                    ratios.forEach { (ratio, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = remember(ratio, canvasSize) { {
                                // "Free" (and "Original" before the image ratio is known) carries
                                // 0f, which clears the ratio lock and leaves the crop rectangle where it is.
                                if (ratio == 0f) {
                                    cropAspectRatio.value = 0f
                                } else {
                                    cropAspectRatio.value = ratio
                                    // Before the canvas is measured the ratio is still stored, but
                                    // the rectangle is left unchanged.
                                    if (canvasSize.value.width > 0 && canvasSize.value.height > 0) {
                                        val cw = canvasSize.value.width.toFloat()
                                        val ch = canvasSize.value.height.toFloat()
                                        // Inset from every canvas edge, in the same units as
                                        // canvasSize.
                                        val margin = 16f
                                        val availW = cw - margin * 2
                                        val availH = ch - margin * 2
                                        var rl: Float; var rt: Float; var rr: Float; var rb: Float
                                        // Compares the available area's shape with the chosen
                                        // ratio to decide which side limits the fitted rectangle.
                                        val rAspect = availW / availH
                                        // Area wider than the ratio, so the height fills and the
                                        // rectangle is centred horizontally. Example: a 1000x800
                                        // canvas gives availW 968, availH 768 and rAspect about
                                        // 1.26. For 1:1, w = 768, so rl = 116, rr = 884, rt = 16,
                                        // rb = 784.
                                        if (rAspect > ratio) {
                                            val h = availH; val w = availW * (ratio / rAspect)
                                            rl = margin + (availW - w) / 2; rr = margin + (availW + w) / 2
                                            rt = margin; rb = margin + h
                                        } else {
                                            // Area narrower than or equal to the ratio, so the
                                            // width fills and the rectangle is centred vertically.
                                            // Example: the same canvas with 16:9 gives h = 768 ×
                                            // (1.26 / 1.778) ≈ 544.5, so rt ≈ 127.75 and rb ≈
                                            // 672.25.
                                            val w = availW; val h = availH * (rAspect / ratio)
                                            rl = margin; rr = margin + w
                                            rt = margin + (availH - h) / 2; rb = margin + (availH + h) / 2
                                        }
                                        cropLeft.value = rl; cropTop.value = rt
                                        cropRight.value = rr; cropBottom.value = rb
                                    }
                                }
                                // Set after every choice, including "Free" and the
                                // unmeasured-canvas case.
                                cropInitialized.value = true
                                showAspectDropdown.value = false
                            } }
                        )
                    }
                }
            }
        }
        // Moves from CROP to DRAW, and from any other tool to CROP. The brush slider is hidden
        // because its toggle button exists only in DRAW mode.
        IconButton(onClick = remember {
            {
                activeTool.value = if (activeTool.value == EditorTool.CROP) EditorTool.DRAW else EditorTool.CROP
                showBrushSlider.value = false
            }
        }) {
            // The icon shows the mode a tap switches to, not the current one.
            if (activeTool.value == EditorTool.CROP) {
                Icon(Icons.Default.Brush, contentDescription = "Draw")
            } else {
                Icon(Icons.Default.Crop, contentDescription = "Crop")
            }
        }
        // Remembered only on the plain constructor values. All editor state goes to saveAndSend as
        // holders, so it sees the values current at tap time.
        FilledIconButton(
            onClick = remember(savedStates, scope, imageUris, context, viewModel, isGroup, partnerId, navController) { {
                saveAndSend(
                    savedStates, strokes, textOverlays, scope, isSending,
                    currentIndex, currentImageUri, cropInitialized, cropLeft, cropTop,
                    cropRight, cropBottom, canvasSize, captionText, imageUris,
                    context, viewModel, isGroup, partnerId, navController
                )
            } },
            enabled = !isSending.value,
            modifier = Modifier.padding(end = 4.dp)
        ) {
            // The spinner replaces the send icon for as long as isSending stays true.
            if (isSending.value) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
            } else {
                Icon(Icons.Default.Send, contentDescription = "Send")
            }
        }
    }
}
