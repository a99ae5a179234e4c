/*
 * Edits and saves a custom sticker. The composable shows the chosen picture at the output aspect
 * ratio and lets brush, text and emoji handlers change overlay lists held in caller-owned state.
 * It draws those overlays with the same buildOverlayBitmap the save uses. Saving hands the state
 * holders to ProcessStickerAction, and processAndUpload crops or scales the base image, stamps the
 * overlays off the main thread and uploads the result; video input becomes a GIF instead. The
 * geometry helpers turn a selected overlay into a rotated frame for drawing handles and
 * hit-testing.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Canvas as ComposeCanvas
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// Der Overlay-Editor des Sticker-Erstellers: Pinselstriche, Texte und Emojis über dem
// zugeschnittenen Bild; beim Speichern werden sie in den Sticker gezeichnet und hochgeladen.

/** Wo der nächste Text hinkommt: die Stelle des letzten Tipps mit dem Text-Werkzeug. */
internal var pendingTextOffset: Offset = Offset.Zero

/** Wo das nächste Emoji hinkommt: die Stelle des letzten Tipps mit dem Emoji-Werkzeug. */
internal var pendingEmojiOffset: Offset = Offset.Zero

/** Rahmen des Overlays [id] (Text oder Emoji) in Vorschau-Pixeln; null, wenn es keins gibt. */
internal fun getOverlayInfo(
    id: String,
    textOverlays: List<StickerTextOverlay>,
    emojiOverlays: List<StickerEmojiOverlay>,
    density: Float,
): OverlayInfo? {
    // Text overlays are searched first, so if an id appears in both lists the text wins.
    // textHalfSize gives its half extents.
    textOverlays.firstOrNull { it.id == id }?.let { t ->
        val (hw, hh) = textHalfSize(t, density)
        return OverlayInfo(t.id, t.offset.x, t.offset.y, hw, hh, t.rotation, t.scale)
    }
    // Emoji frames are square. With size 32, density 2 and scale 1, the half side is 32 × 2 × 1 ×
    // 0.6 + 8 = 46.4 px.
    return emojiOverlays.firstOrNull { it.id == id }?.let { e ->
        val half = e.size * density * e.scale * 0.6f + 8f
        OverlayInfo(e.id, e.offset.x, e.offset.y, half, half, e.rotation, e.scale)
    }
}

/**
 * Die vier Ecken des gedrehten Rahmens: 0 oben links, 1 unten links, 2 unten rechts (Griffe zum
 * Skalieren) und 3 oben rechts (Griff zum Drehen).
 */
internal fun handlePositions(info: OverlayInfo): List<Offset> {
    // Rotation is in degrees. Each corner is its offset from the centre turned by that angle;
    // because y points down, positive angles turn clockwise on screen.
    val rad = Math.toRadians(info.rotation.toDouble())
    val c = cos(rad).toFloat()
    val s = sin(rad).toFloat()
    // Example at 90°: c is 0 and s is 1, so the top-right corner (halfW, -halfH) lands at (cx +
    // halfH, cy + halfW).
    fun corner(dx: Float, dy: Float) = Offset(info.cx + dx * c - dy * s, info.cy + dx * s + dy * c)
    return listOf(
        corner(-info.halfW, -info.halfH),
        corner(-info.halfW, info.halfH),
        corner(info.halfW, info.halfH),
        corner(info.halfW, -info.halfH),
    )
}

/** Ob [offset] im gedrehten Rahmen von [info] liegt. */
internal fun isInsideOverlay(offset: Offset, info: OverlayInfo): Boolean {
    val rad = Math.toRadians(info.rotation.toDouble())
    val c = cos(rad).toFloat()
    val s = sin(rad).toFloat()
    // Example at rotation 0 with centre (100, 100), halfW 50 and halfH 20: the point (140, 115)
    // gives 40 and 15, both within bounds, so it is inside. Points on the edges count as inside.
    val dx = offset.x - info.cx
    val dy = offset.y - info.cy
    // Back into the overlay's own, unrotated axes.
    return abs(dx * c + dy * s) <= info.halfW && abs(-dx * s + dy * c) <= info.halfH
}

/**
 * Macht den Sticker und lädt ihn hoch: ein Video-Ausschnitt wird zum GIF; ein Bild wird auf die
 * Ausgabegröße zugeschnitten (oder das freigestellte Bild genommen), die Overlays aus der Vorschau
 * ([canvasSize]) werden darüber gezeichnet. [onResult] läuft auf dem Aufrufer-Thread.
 */
internal suspend fun processAndUpload(
    context: Context,
    viewModel: MainViewModel,
    uri: Uri,
    isVideo: Boolean,
    startMs: Long,
    durationMs: Long,
    sourceBitmap: Bitmap?,
    drawPaths: List<DrawPath>,
    textOverlays: List<StickerTextOverlay>,
    emojiOverlays: List<StickerEmojiOverlay>,
    canvasSize: IntSize,
    density: Float,
    cropLeft: Float,
    cropTop: Float,
    cropRight: Float,
    cropBottom: Float,
    outW: Int,
    outH: Int,
    bgRemoved: Boolean,
    bgRemovedBitmap: Bitmap?,
    onResult: (Boolean, String?) -> Unit,
) {
    // Video skips the bitmaps, strokes and overlays and goes to the GIF path, which receives
    // onResult.
    if (isVideo) {
        createGifFromVideo(context, viewModel, uri, startMs, durationMs, onResult)
        return
    }
    // Decoding, cropping and drawing run on Dispatchers.Default. The upload and onResult continue
    // on the caller's context.
    val sticker = withContext(Dispatchers.Default) {
        // When bgRemoved is set, the background-free bitmap is only scaled to outW × outH, not
        // cropped. Otherwise the source bitmap, or the URI decoded now, is cropped to that size.
        // If neither yields a bitmap, the block returns null.
        val base = bgRemovedBitmap?.takeIf { bgRemoved }?.let { Bitmap.createScaledBitmap(it, outW, outH, true) }
            ?: (sourceBitmap ?: decodeStickerSource(context, uri))?.let { cropStickerBitmap(it, cropLeft, cropTop, cropRight, cropBottom, outW, outH) }
            ?: return@withContext null
        // Makes a mutable ARGB_8888 copy because Canvas needs a mutable bitmap and base may not be
        // one. This format also keeps transparency.
        val out = base.copy(Bitmap.Config.ARGB_8888, true)
        // Stroke widths are stored in dp and become pixels here: a width of 8 at density 2.75
        // gives 22.
        val layers = drawPaths.map { DrawingPathData(it.points, it.color, it.strokeWidth * density) }
        // The overlay layer is built at output size from preview coordinates measured against
        // canvasSize, then drawn over the base at the origin.
        Canvas(out).drawBitmap(buildOverlayBitmap(outW, outH, layers, textOverlays, emojiOverlays, canvasSize, density), 0f, 0f, null)
        out
    }
    if (sticker == null) {
        onResult(false, "Das Bild konnte nicht gelesen werden.")
        return
    }
    val ok = uploadStickerBitmap(context, viewModel, sticker)
    onResult(ok, if (ok) null else "Der Sticker konnte nicht hochgeladen werden.")
}

/**
 * Der Körper des Sticker-Erstellers. Die Quellwahl, der Zuschnitt und die GIF- und
 * Video-Sticker zeigt das Sticker-Panel selbst; hier laufen der Editor (Pinsel, Text, Emoji,
 * Freistellen) und das Speichern.
 */
@Composable
internal fun StickerCreatorSheetContent(
    phase: MutableState<CreatorPhase>,
    onDismiss: () -> Unit,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    videoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    gifLauncher: ManagedActivityResultLauncher<String, Uri?>,
    multiImageLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    scope: CoroutineScope,
    context: Context,
    sourceUri: MutableState<Uri?>,
    rangeStartMs: MutableFloatState,
    sourceBitmap: MutableState<Bitmap?>,
    cropLeft: MutableFloatState,
    cropTop: MutableFloatState,
    cropRight: MutableFloatState,
    cropBottom: MutableFloatState,
    cropImgScale: MutableFloatState,
    cropImgOffsetX: MutableFloatState,
    cropImgOffsetY: MutableFloatState,
    videoDurationMs: MutableLongState,
    rangeDurationMs: MutableFloatState,
    sourceIsVideo: MutableState<Boolean>,
    croppedPreviewBitmap: MutableState<Bitmap?>,
    bgRemoved: MutableState<Boolean>,
    bgRemovedBitmap: MutableState<Bitmap?>,
    stickerFormat: MutableState<StickerFormat>,
    viewModel: MainViewModel,
    densityFloat: Float,
    isRemovingBg: MutableState<Boolean>,
    activeTool: MutableState<StickerEditorTool>,
    drawPaths: MutableState<List<DrawPath>>,
    textOverlays: MutableState<List<StickerTextOverlay>>,
    emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    selectedOverlayId: MutableState<String?>,
    isProcessing: MutableState<Boolean>,
    canvasSize: MutableState<IntSize>,
    errorMsg: MutableState<String?>,
    handleTouchRadius: Float,
    handleRadius: Float,
    brushColor: MutableState<Color>,
    currentPathPoints: MutableState<List<Offset>>,
    showTextDialog: MutableState<Boolean>,
    textInput: MutableState<TextFieldValue>,
    showStickerEmojiOverlayPicker: MutableState<Boolean>,
    overlayDragMode: MutableState<OverlayDragMode>,
    dragCenterX: MutableFloatState,
    dragCenterY: MutableFloatState,
    dragStartAngle: MutableFloatState,
    dragStartRotation: MutableFloatState,
    dragStartDist: MutableFloatState,
    dragStartScale: MutableFloatState,
    multiImageUris: MutableState<List<Uri>>,
    gifFrameDelayMs: MutableIntState,
) {
    // Nothing is shown until a picture exists. The cropped preview is preferred over the raw
    // source.
    val picture = croppedPreviewBitmap.value ?: sourceBitmap.value ?: return
    // The background-free version replaces the picture only while bgRemoved is true.
    val shown = bgRemovedBitmap.value?.takeIf { bgRemoved.value } ?: picture
    // busy disables the editing buttons during a save or a background removal.
    val busy = isProcessing.value || isRemovingBg.value
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
        errorMsg.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp)) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping the active tool's chip again turns the tool off.
            listOf(StickerEditorTool.BRUSH to "Pinsel", StickerEditorTool.TEXT to "Text", StickerEditorTool.EMOJI to "Emoji").forEach { (tool, label) ->
                FilterChip(
                    selected = activeTool.value == tool,
                    onClick = { activeTool.value = if (activeTool.value == tool) StickerEditorTool.NONE else tool },
                    label = { Text(label) },
                )
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val tool = activeTool.value
            // The preview box takes the sticker format's aspect ratio, and its measured size goes
            // into canvasSize. processAndUpload uses that size to place overlays at output size.
            // Each pointer handler is keyed on the tool, so all three restart when the tool
            // changes.
            Box(
                Modifier.aspectRatio(stickerFormat.value.aspect)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .onSizeChanged { canvasSize.value = it }
                    .pointerInput(tool, StickerBrushDragHandler(activeTool, currentPathPoints, drawPaths, brushColor))
                    .pointerInput(tool, StickerOverlayTapHandler(activeTool, densityFloat, showTextDialog, textInput, showStickerEmojiOverlayPicker, textOverlays, emojiOverlays, selectedOverlayId))
                    .pointerInput(
                        tool,
                        StickerOverlayDragHandler(
                            activeTool, densityFloat, handleTouchRadius, selectedOverlayId, textOverlays, emojiOverlays,
                            overlayDragMode, dragCenterX, dragCenterY, dragStartAngle, dragStartRotation, dragStartDist, dragStartScale,
                        ),
                    ),
            ) {
                Image(shown.asImageBitmap(), "Sticker-Vorschau", Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
                // The overlays drawn as the sticker will show them.
                val size = canvasSize.value
                // The stroke still being drawn is appended with width 8, so it shows before it is
                // stored.
                val strokes = drawPaths.value + DrawPath(currentPathPoints.value, brushColor.value, 8f)
                // Rebuilt only when a key changes. It uses the same buildOverlayBitmap as the
                // save, so the preview matches the result.
                val layer = remember(size, strokes, textOverlays.value, emojiOverlays.value) {
                    // Before the first layout the size is zero, so no layer is drawn.
                    if (size.width <= 0 || size.height <= 0) null
                    else buildOverlayBitmap(
                        size.width, size.height, strokes.map { DrawingPathData(it.points, it.color, it.strokeWidth * densityFloat) },
                        textOverlays.value, emojiOverlays.value, size, densityFloat,
                    ).asImageBitmap()
                }
                layer?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.FillBounds) }
                val selected = selectedOverlayId.value?.let { getOverlayInfo(it, textOverlays.value, emojiOverlays.value, densityFloat) }
                if (selected != null) {
                    ComposeCanvas(Modifier.matchParentSize()) {
                        val h = handlePositions(selected)
                        // Lines join the corners 0-3-2-1-0 to close the frame, and a circle marks
                        // each of the four handles.
                        listOf(0 to 3, 3 to 2, 2 to 1, 1 to 0).forEach { (a, b) -> drawLine(Color.White, h[a], h[b], 2f) }
                        h.forEach { drawCircle(Color.White, handleRadius, it) }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            OutlinedButton(
                enabled = !bgRemoved.value && !busy,
                onClick = {
                    isRemovingBg.value = true
                    scope.launch(Dispatchers.Default) {
                        try {
                            RemoveBackgroundAction(picture, viewModel, bgRemovedBitmap, bgRemoved, isRemovingBg).run()
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                isRemovingBg.value = false
                                errorMsg.value = "Hintergrund konnte nicht entfernt werden."
                            }
                        }
                    }
                },
            ) { Text(if (isRemovingBg.value) "Wird freigestellt…" else "Hintergrund entfernen") }
            // Clears the error and the selection and switches to the processing phase before
            // launching. ProcessStickerAction gets the state holders themselves, not their current
            // values.
            Button(
                enabled = !busy,
                onClick = {
                    isProcessing.value = true
                    errorMsg.value = null
                    selectedOverlayId.value = null
                    phase.value = CreatorPhase.PROCESSING
                    val action = ProcessStickerAction(
                        context, viewModel, densityFloat, sourceUri, sourceIsVideo, rangeStartMs, rangeDurationMs, sourceBitmap,
                        drawPaths, textOverlays, emojiOverlays, canvasSize, cropLeft, cropTop, cropRight, cropBottom,
                        stickerFormat, bgRemoved, bgRemovedBitmap, onDismiss, isProcessing, errorMsg, phase,
                    )
                    scope.launch { action.run() }
                },
            ) { Text("Als Sticker speichern") }
        }
        // Discard is disabled while busy.
        TextButton(enabled = !busy, onClick = onDismiss) { Text("Verwerfen") }
    }

    if (showTextDialog.value) {
        // Remembered inside the if block, so colour and font reset to white and index 0 each time
        // the dialog opens.
        val textDialogColor = remember { mutableStateOf(Color.White) }
        val textDialogFontIndex = remember { mutableIntStateOf(0) }
        AlertDialog(
            onDismissRequest = { showTextDialog.value = false },
            title = { Text("Text hinzufügen") },
            text = {
                OutlinedTextField(value = textInput.value, onValueChange = { textInput.value = it }, label = { Text("Text") })
            },
            confirmButton = {
                StickerCreatorSheetConfirmButton(textInput, textOverlays, textDialogColor, textDialogFontIndex, selectedOverlayId, activeTool, showTextDialog)
            },
            dismissButton = { TextButton(onClick = { showTextDialog.value = false }) { Text("Abbrechen") } },
        )
    }
    if (showStickerEmojiOverlayPicker.value) {
        AlertDialog(
            onDismissRequest = { showStickerEmojiOverlayPicker.value = false },
            title = { Text("Emoji wählen") },
            text = {
                LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.heightIn(max = 320.dp)) {
                    // Shows one 44 dp button per entry of OVERLAY_EMOJIS. The grid is capped at
                    // 320 dp high and scrolls beyond that.
                    items(OVERLAY_EMOJIS.size) { i ->
                        val emoji = OVERLAY_EMOJIS[i]
                        TextButton(
                            onClick = AddEmojiOverlayAction(emoji, emojiOverlays, selectedOverlayId, activeTool, showStickerEmojiOverlayPicker),
                            modifier = Modifier.size(44.dp),
                        ) { BasicText(emoji, style = TextStyle(fontSize = 22.sp)) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showStickerEmojiOverlayPicker.value = false }) { Text("Abbrechen") } },
        )
    }
}
