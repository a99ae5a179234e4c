package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.graphics.Path as AndroidPath
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Key under which the entry that opens the editor leaves all pictures to edit (as strings). */
internal const val IMAGE_EDITOR_URIS_KEY = "image_editor_uris"

/** The editor's tools: none, freehand drawing, cropping. */
enum class EditorTool { NONE, DRAW, CROP }

/** A text placed on the image; [position] is its top-left corner in canvas pixels. */
internal data class TextOverlay(
    val id: Long,
    val text: String,
    val position: Offset,
    val color: Color,
    val textSizeSp: Float,
) {
    /** Where the overlay is drawn; the same point as [position]. */
    val offset: Offset get() = position
}

/** The edits of one image while another image of the set is shown, with the size of the canvas they were made on. */
internal data class EditorSavedState(val uri: Uri, val strokes: List<DrawingStroke>, val texts: List<TextOverlay>, val canvas: IntSize = IntSize.Zero)

/**
 * Edits pictures before they are sent into a chat: draw, add text, crop (free or with a fixed
 * ratio) and rotate, with a caption; several pictures are switched in the strip below. Sending
 * renders the edits into each picture, sends them (the first as a reply when the chat left one
 * waiting) and returns to the chat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageEditorScreen(
    imageUri: Uri,
    chatId: String,
    partnerId: String,
    paramsStr: String?,
    viewModel: MainViewModel,
    navController: NavHostController,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Several pictures picked at once wait in the opening entry's saved state, led by imageUri.
    val imageUris = remember(imageUri) {
        navController.previousBackStackEntry?.savedStateHandle?.get<List<String>>(IMAGE_EDITOR_URIS_KEY)
            ?.map(Uri::parse)?.takeIf { it.firstOrNull() == imageUri } ?: listOf(imageUri)
    }
    val isMulti = imageUris.size > 1
    val target = partnerId.ifBlank { chatId }
    val isGroup by produceState(false, target) { value = viewModel.isGroupChat(target) }

    val savedStates = remember { mutableStateMapOf<Int, EditorSavedState>() }
    val currentIndex = remember { mutableIntStateOf(0) }
    val currentImageUri = remember { mutableStateOf(imageUri) }
    val strokes = remember { mutableStateListOf<DrawingStroke>() }
    val textOverlays = remember { mutableStateListOf<TextOverlay>() }
    val activeTool = remember { mutableStateOf(EditorTool.DRAW) }
    val showBrushSlider = remember { mutableStateOf(false) }
    val showTextDialog = remember { mutableStateOf(false) }
    val showAspectDropdown = remember { mutableStateOf(false) }
    val currentColor = remember { mutableStateOf(Color.Red) }
    val strokeWidth = remember { mutableFloatStateOf(12f) }
    val currentAndroidPath = remember { mutableStateOf<AndroidPath?>(null) }
    val currentPath = remember { mutableStateOf<Path?>(null) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val cropInitialized = remember { mutableStateOf(false) }
    val cropLeft = remember { mutableStateOf(0f) }
    val cropTop = remember { mutableStateOf(0f) }
    val cropRight = remember { mutableStateOf(0f) }
    val cropBottom = remember { mutableStateOf(0f) }
    val draggingHandle = remember { mutableStateOf(CropHandle.NONE) }
    val cropAspectRatio = remember { mutableStateOf<Float?>(null) }
    val imageAspectRatio = remember { mutableStateOf<Float?>(null) }
    val isApplyingCrop = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }
    val captionText = remember { mutableStateOf(paramsStr.orEmpty()) }
    val thumbnailScrollState = rememberLazyListState()
    val paletteColors = remember {
        listOf(Color.White, Color.Black, Color.Red, Color(0xFFFF9800), Color.Yellow, Color(0xFF4CAF50), Color(0xFF2196F3), Color(0xFF9C27B0))
    }
    val primaryColor = MaterialTheme.colorScheme.primary
    val handleTouchPx = with(density) { 28.dp.toPx() }
    val handleVisualRadius = with(density) { 9.dp.toPx() }

    // The canvas follows the picture's aspect ratio, read from its bounds.
    LaunchedEffect(currentImageUri.value) {
        imageAspectRatio.value = withContext(Dispatchers.IO) { readAspectRatio(context, currentImageUri.value) }
    }
    val close: () -> Unit = {
        viewModel.setPendingMediaReply(null, null, null, null)
        navController.popBackStack()
    }
    BackHandler(onBack = close)

    Scaffold(
        containerColor = Color.Black,
        topBar = {
            ImageEditorTopBarContent(
                isMulti = isMulti, imageUris = imageUris, currentIndex = currentIndex, viewModel = viewModel,
                navController = navController, scope = scope, context = context, savedStates = savedStates,
                isGroup = isGroup, partnerId = target, activeTool = activeTool, strokes = strokes,
                showTextDialog = showTextDialog, showBrushSlider = showBrushSlider, currentColor = currentColor,
                currentImageUri = currentImageUri, textOverlays = textOverlays, cropInitialized = cropInitialized,
                imageAspectRatio = imageAspectRatio, showAspectDropdown = showAspectDropdown,
                cropAspectRatio = cropAspectRatio, canvasSize = canvasSize, cropLeft = cropLeft,
                cropRight = cropRight, cropTop = cropTop, cropBottom = cropBottom, isSending = isSending,
                captionText = captionText
            )()
        },
        bottomBar = {
            ImageEditorBottomPanel(
                isMulti, thumbnailScrollState, imageUris, savedStates, currentIndex, strokes, textOverlays,
                currentImageUri, cropInitialized, cropLeft, cropTop, cropRight, cropBottom, canvasSize, activeTool,
                showBrushSlider, scope, context, isApplyingCrop, strokeWidth, paletteColors, currentColor, captionText
            )()
        }
    ) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            ImageEditorBoxContent(
                currentImageUri = currentImageUri, imageAspectRatio = imageAspectRatio, activeTool = activeTool,
                canvasSize = canvasSize, currentColor = currentColor, strokeWidth = strokeWidth,
                currentAndroidPath = currentAndroidPath, currentPath = currentPath, strokes = strokes,
                cropInitialized = cropInitialized, cropLeft = cropLeft, cropTop = cropTop, cropRight = cropRight,
                cropBottom = cropBottom, draggingHandle = draggingHandle, cropAspectRatio = cropAspectRatio,
                textOverlays = textOverlays, handleTouchPx = handleTouchPx, primaryColor = primaryColor,
                handleVisualRadius = handleVisualRadius
            )
        }
    }

    if (showTextDialog.value) {
        val text = remember { mutableStateOf("") }
        val size = remember { mutableFloatStateOf(28f) }
        AlertDialog(
            onDismissRequest = { showTextDialog.value = false },
            title = { Text("Text hinzufügen") },
            text = {
                Column {
                    OutlinedTextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Text") })
                    Spacer(Modifier.height(8.dp))
                    Text("Größe", fontSize = 12.sp)
                    Slider(value = size.floatValue, onValueChange = { size.floatValue = it }, valueRange = 14f..64f)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        paletteColors.forEach { c ->
                            androidx.compose.foundation.layout.Box(
                                Modifier.size(26.dp).clip(CircleShape).background(c).clickable { currentColor.value = c }
                                    .then(if (c == currentColor.value) Modifier.border(3.dp, primaryColor, CircleShape) else Modifier)
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = text.value.isNotBlank(), onClick = {
                    // New text starts near the upper third of the canvas.
                    val start = Offset(canvasSize.value.width * 0.2f, canvasSize.value.height * 0.3f)
                    textOverlays.add(TextOverlay(System.nanoTime(), text.value.trim(), start, currentColor.value, size.floatValue))
                    showTextDialog.value = false
                }) { Text("Hinzufügen") }
            },
            dismissButton = { TextButton(onClick = { showTextDialog.value = false }) { Text("Abbrechen") } }
        )
    }
}

/** Title of the editor: "Bild bearbeiten", with the position for several pictures. */
@Composable
internal fun ImageEditorTitle(isMulti: Boolean, imageUris: List<Uri>, currentIndex: MutableIntState) {
    Text(if (isMulti) "Bild ${currentIndex.intValue + 1} von ${imageUris.size}" else "Bild bearbeiten", color = Color.White)
}

/** Close: drops a reply that waited for this picture and leaves the editor. */
@Composable
internal fun ImageEditorNavigationIcon(viewModel: MainViewModel, navController: NavController) {
    IconButton(onClick = {
        viewModel.setPendingMediaReply(null, null, null, null)
        navController.popBackStack()
    }) { Icon(Icons.Default.Close, "Schließen", tint = Color.White) }
}

/** Reads the picture at [uri]; a chat picture opened from the full-screen viewer is still at its server address. */
private fun openPicture(context: Context, uri: Uri) =
    if (uri.scheme == "http" || uri.scheme == "https") java.net.URL(uri.toString()).openStream() else context.contentResolver.openInputStream(uri)

/** Width / height of the picture at [uri]; null when it cannot be read. */
private fun readAspectRatio(context: Context, uri: Uri): Float? = try {
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    openPicture(context, uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    if (opts.outWidth > 0 && opts.outHeight > 0) opts.outWidth.toFloat() / opts.outHeight else null
} catch (_: Exception) { null }

/** Decodes the picture at [uri], at most [maxSide] pixels on its longer side. */
private fun decodeForEditing(context: Context, uri: Uri, maxSide: Int = 2560): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    openPicture(context, uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample; inMutable = true }
    return openPicture(context, uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
}

/** Writes [bitmap] as JPEG into the editor's cache folder and returns its content URI. */
private fun writeEditorImage(context: Context, bitmap: Bitmap, prefix: String): Uri {
    val dir = File(context.cacheDir, "image_editor").apply { mkdirs() }
    val file = File(dir, "${prefix}_${System.currentTimeMillis()}.jpg")
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** Sets the crop rectangle to the whole canvas. */
internal fun initCropRect(
    cropLeft: MutableState<Float>,
    cropTop: MutableState<Float>,
    canvasSize: MutableState<IntSize>,
    cropRight: MutableState<Float>,
    cropBottom: MutableState<Float>,
    cropInitialized: MutableState<Boolean>,
) {
    cropLeft.value = 0f
    cropTop.value = 0f
    cropRight.value = canvasSize.value.width.toFloat()
    cropBottom.value = canvasSize.value.height.toFloat()
    cropInitialized.value = true
}

/** Applies the crop rectangle (canvas pixels of a canvas of [size]) to the current picture. */
internal suspend fun saveCroppedImage(
    context: Context,
    size: IntSize,
    cropL: Float, cropT: Float, cropR: Float, cropB: Float,
    currentImageUri: MutableState<Uri>,
    strokes: SnapshotStateList<DrawingStroke>,
    textOverlays: SnapshotStateList<TextOverlay>,
    cropInitialized: MutableState<Boolean>,
    isApplyingCrop: MutableState<Boolean>,
    activeTool: MutableState<EditorTool>,
) {
    val packed = (size.width.toLong() shl 32) or (size.height.toLong() and 0xFFFFFFFFL)
    cropImage(context, packed, cropL, cropT, cropR, cropB, currentImageUri, strokes, textOverlays, cropInitialized, isApplyingCrop, activeTool)
}

/** Turns the current picture a quarter clockwise; drawings and texts are dropped with it. */
internal fun rotateImageCW90(
    scope: CoroutineScope,
    context: Context,
    currentImageUri: MutableState<Uri>,
    strokes: SnapshotStateList<DrawingStroke>,
    textOverlays: SnapshotStateList<TextOverlay>,
    cropInitialized: MutableState<Boolean>,
    imageAspectRatio: MutableState<Float?>,
) {
    val source = currentImageUri.value
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            try {
                val bmp = decodeForEditing(context, source) ?: return@withContext null
                val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(90f) }, true)
                writeEditorImage(context, rotated, "rot")
            } catch (_: Exception) { null }
        }
        if (result != null) rotateImageCw90(result, strokes, textOverlays, currentImageUri, cropInitialized, imageAspectRatio)
    }
}

/**
 * Renders strokes and texts into the current picture, sends it to [partnerId] (with a reply the
 * chat left waiting, and the caption as a following text) and leaves the editor: back to the
 * chat, or from the share screen into the chat.
 */
internal fun saveAndSend(
    savedStates: MutableMap<Int, EditorSavedState>,
    strokes: SnapshotStateList<DrawingStroke>,
    textOverlays: SnapshotStateList<TextOverlay>,
    scope: CoroutineScope,
    isSending: MutableState<Boolean>,
    currentIndex: MutableIntState,
    currentImageUri: MutableState<Uri>,
    cropInitialized: MutableState<Boolean>,
    cropLeft: MutableState<Float>,
    cropTop: MutableState<Float>,
    cropRight: MutableState<Float>,
    cropBottom: MutableState<Float>,
    canvasSize: MutableState<IntSize>,
    captionText: MutableState<String>,
    imageUris: List<Uri>,
    context: Context,
    viewModel: MainViewModel,
    isGroup: Boolean,
    partnerId: String,
    navController: NavController,
) {
    if (isSending.value || partnerId.isBlank()) return
    isSending.value = true
    savedStates[currentIndex.intValue] = EditorSavedState(currentImageUri.value, strokes.toList(), textOverlays.toList(), canvasSize.value)
    val pages = imageUris.indices.map { i -> savedStates[i] ?: EditorSavedState(imageUris[i], emptyList(), emptyList()) }
    val caption = captionText.value.trim()
    val reply = viewModel.pendingMediaReply.value
    scope.launch {
        val rendered = withContext(Dispatchers.IO) {
            pages.map { page ->
                try { renderEdits(context, page, page.canvas) } catch (_: Exception) { page.uri }
            }
        }
        rendered.forEachIndexed { i, uri ->
            // Only the first picture answers the waiting reply.
            val r = if (i == 0) reply else null
            viewModel.sendMediaMessage(partnerId, uri, "image", r?.content, r?.senderId, r?.mediaType, r?.messageId)
        }
        if (caption.isNotEmpty()) viewModel.sendMessage(partnerId, caption)
        viewModel.setPendingMediaReply(null, null, null, null)
        isSending.value = false
        val cameFromShare = navController.previousBackStackEntry?.destination?.route == "share_target"
        if (cameFromShare) {
            navController.navigate(if (isGroup) "chat/$partnerId?isGroup=true" else "chat/$partnerId") {
                popUpTo("share_target") { inclusive = true }
            }
        } else {
            navController.popBackStack()
        }
    }
}

/**
 * The picture of [page] with its strokes and texts drawn in. Canvas pixels are mapped onto the
 * picture, which the canvas shows fitted (same aspect ratio). Without edits the picture is sent
 * as it is.
 */
private fun renderEdits(context: Context, page: EditorSavedState, canvas: IntSize): Uri {
    if ((page.strokes.isEmpty() && page.texts.isEmpty()) || canvas.width <= 0 || canvas.height <= 0) return page.uri
    val bmp = decodeForEditing(context, page.uri) ?: return page.uri
    val out = if (bmp.isMutable) bmp else bmp.copy(Bitmap.Config.ARGB_8888, true)
    val c = android.graphics.Canvas(out)
    val scale = min(out.width.toFloat() / canvas.width, out.height.toFloat() / canvas.height)
    c.save()
    c.scale(scale, scale)
    for (s in page.strokes) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = s.color.toArgb()
            style = Paint.Style.STROKE
            strokeWidth = s.strokeWidth
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        c.drawPath(s.androidPath, paint)
    }
    val dens = context.resources.displayMetrics.scaledDensity
    for (t in page.texts) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = t.color.toArgb()
            textSize = t.textSizeSp * dens
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(4f, 2f, 2f, android.graphics.Color.BLACK)
        }
        // The overlay offset is the top of the text; drawText wants the baseline.
        c.drawText(t.text, t.offset.x, t.offset.y - paint.ascent(), paint)
    }
    c.restore()
    return writeEditorImage(context, out, "edit")
}

/** Freehand drawing: builds the path while dragging and keeps it as a stroke on release. */
internal class DrawingInputHandler(
    private val currentAndroidPath: MutableState<AndroidPath?>,
    private val currentPath: MutableState<Path?>,
    private val strokes: SnapshotStateList<DrawingStroke>,
    private val currentColor: MutableState<Color>,
    private val strokeWidth: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        drawStrokes(currentAndroidPath, currentPath, strokes, currentColor, strokeWidth)
    }
}

/**
 * Moves a text overlay with the finger and stores the new place in [textOverlays]; a double tap
 * removes the text.
 */
internal class OverlayDragHandler(
    private val textOverlays: SnapshotStateList<TextOverlay>,
    private val index: Int,
    private val overlay: TextOverlay,
    private val getOffset: () -> Offset,
    private val setOffset: (Offset) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        kotlinx.coroutines.coroutineScope {
            launch {
                detectDragGestures(
                    onDrag = { change, d ->
                        change.consume()
                        setOffset(getOffset() + d)
                    },
                    onDragEnd = {
                        val i = textOverlays.indexOfFirst { it.id == overlay.id }.takeIf { it >= 0 } ?: index
                        if (i in textOverlays.indices) textOverlays[i] = textOverlays[i].copy(position = getOffset())
                    }
                )
            }
            launch {
                detectTapGestures(onDoubleTap = { textOverlays.removeAll { it.id == overlay.id } })
            }
        }
    }
}
