package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.network.UserStickerResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.removeSticker
import com.pellavio.app.ui.sendStickerMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Die eigenen Sticker im Chat: ein Tipp sendet den Sticker, langes Drücken fragt, ob er gelöscht
 * wird. Neue Sticker entstehen aus einem Bild (wahlweise freigestellt), einer GIF-Datei, mehreren
 * Bildern (als GIF) oder einem Ausschnitt eines Videos (als GIF).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun ChatStickerPanel(viewModel: MainViewModel, chatId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stickers by viewModel.myStickers.collectAsState()
    val phase = remember { mutableStateOf(CreatorPhase.SOURCE_PICK) }
    val isProcessing = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val sourceBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val bgRemoved = remember { mutableStateOf(false) }
    val bgRemovedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isRemovingBg = remember { mutableStateOf(false) }
    val deleteCandidate = remember { mutableStateOf<UserStickerResponse?>(null) }
    val multiImageUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val gifFrameDelayMs = remember { mutableIntStateOf(300) }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val stickerFormat = remember { mutableStateOf(StickerFormat.SQUARE) }
    val cropImgScale = remember { mutableFloatStateOf(1f) }
    val cropImgOffsetX = remember { mutableFloatStateOf(0f) }
    val cropImgOffsetY = remember { mutableFloatStateOf(0f) }
    val cropLeft = remember { mutableFloatStateOf(0f) }
    val cropTop = remember { mutableFloatStateOf(0f) }
    val cropRight = remember { mutableFloatStateOf(1f) }
    val cropBottom = remember { mutableFloatStateOf(1f) }
    val videoDurationMs = remember { mutableLongStateOf(0L) }
    val rangeStartMs = remember { mutableFloatStateOf(0f) }
    val rangeDurationMs = remember { mutableFloatStateOf(0f) }
    // The overlay editor (StickerCreatorSheetSurface) works on these.
    val density = LocalDensity.current
    val sourceUri = remember { mutableStateOf<Uri?>(null) }
    val sourceIsVideo = remember { mutableStateOf(false) }
    val croppedPreviewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val editorError = remember { mutableStateOf<String?>(null) }
    val activeTool = remember { mutableStateOf(StickerEditorTool.NONE) }
    val drawPaths = remember { mutableStateOf<List<DrawPath>>(emptyList()) }
    val textOverlays = remember { mutableStateOf<List<StickerTextOverlay>>(emptyList()) }
    val emojiOverlays = remember { mutableStateOf<List<StickerEmojiOverlay>>(emptyList()) }
    val selectedOverlayId = remember { mutableStateOf<String?>(null) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val brushColor = remember { mutableStateOf(Color.Red) }
    val currentPathPoints = remember { mutableStateOf<List<Offset>>(emptyList()) }
    val showTextDialog = remember { mutableStateOf(false) }
    val textInput = remember { mutableStateOf(TextFieldValue("")) }
    val showStickerEmojiOverlayPicker = remember { mutableStateOf(false) }
    val overlayDragMode = remember { mutableStateOf(OverlayDragMode.NONE) }
    val dragCenterX = remember { mutableFloatStateOf(0f) }
    val dragCenterY = remember { mutableFloatStateOf(0f) }
    val dragStartAngle = remember { mutableFloatStateOf(0f) }
    val dragStartRotation = remember { mutableFloatStateOf(0f) }
    val dragStartDist = remember { mutableFloatStateOf(1f) }
    val dragStartScale = remember { mutableFloatStateOf(1f) }

    LaunchedEffect(Unit) { loadStickersEffect(viewModel) }

    // A finished import goes back to the sticker grid, where the new sticker shows first.
    val onCreated: () -> Unit = {
        phase.value = CreatorPhase.SOURCE_PICK
        sourceBitmap.value = null
        bgRemoved.value = false
        bgRemovedBitmap.value = null
        sourceUri.value = null
        croppedPreviewBitmap.value = null
        editorError.value = null
        activeTool.value = StickerEditorTool.NONE
        drawPaths.value = emptyList()
        textOverlays.value = emptyList()
        emojiOverlays.value = emptyList()
        selectedOverlayId.value = null
    }
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            errorMsg.value = ""
            val bmp = withContext(Dispatchers.IO) { decodeStickerSource(context, uri) }
            if (bmp == null) {
                errorMsg.value = "Das Bild konnte nicht gelesen werden."
            } else {
                sourceBitmap.value = bmp
                sourceUri.value = uri
                bgRemoved.value = false
                bgRemovedBitmap.value = null
                phase.value = CreatorPhase.CROP
            }
        }
    }
    val gifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            errorMsg.value = ""
            isProcessing.value = true
            phase.value = CreatorPhase.PROCESSING
            scope.launch(Dispatchers.IO) { importGifSticker(context, uri, isProcessing, errorMsg, phase, viewModel, onCreated) }
        }
    }

    val multiImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            errorMsg.value = ""
            multiImageUris.value = uris
            phase.value = CreatorPhase.MULTI_IMAGE_GIF
        }
    }

    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            errorMsg.value = ""
            videoUri.value = uri
            scope.launch(Dispatchers.IO) {
                loadVideoDuration(context, uri, videoDurationMs, rangeDurationMs, rangeStartMs, sourceBitmap, phase)
                if (videoDurationMs.longValue <= 0L) withContext(Dispatchers.Main) {
                    errorMsg.value = "Das Video konnte nicht gelesen werden."
                    videoUri.value = null
                    onCreated()
                }
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // A cropped picture is edited (and then saved) in the sticker creator's overlay editor.
        if (croppedPreviewBitmap.value != null && (phase.value == CreatorPhase.EDITOR || phase.value == CreatorPhase.PROCESSING)) StickerCreatorSheetSurface(
            phase, onCreated, imageLauncher, videoLauncher, gifLauncher, multiImageLauncher, scope, context, sourceUri, rangeStartMs,
            sourceBitmap, cropLeft, cropTop, cropRight, cropBottom, cropImgScale, cropImgOffsetX, cropImgOffsetY, videoDurationMs,
            rangeDurationMs, sourceIsVideo, croppedPreviewBitmap, bgRemoved, bgRemovedBitmap, stickerFormat, viewModel, density.density,
            isRemovingBg, activeTool, drawPaths, textOverlays, emojiOverlays, selectedOverlayId, isProcessing, canvasSize, editorError,
            with(density) { 24.dp.toPx() }, with(density) { 8.dp.toPx() }, brushColor, currentPathPoints, showTextDialog, textInput,
            showStickerEmojiOverlayPicker, overlayDragMode, dragCenterX, dragCenterY, dragStartAngle, dragStartRotation, dragStartDist,
            dragStartScale, multiImageUris, gifFrameDelayMs,
        ) else Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Meine Sticker", fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = { loadStickersAction(viewModel) }) { Icon(Icons.Default.Refresh, "Aktualisieren") }
            }
            if (isProcessing.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
            if (errorMsg.value.isNotBlank()) {
                Text(errorMsg.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
            }
            val picked = sourceBitmap.value
            if (phase.value == CreatorPhase.CROP && picked != null) {
                // The frame has the format's shape; the picture is moved and zoomed under it.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    StickerFormat.entries.forEach { f ->
                        FilterChip(selected = stickerFormat.value == f, onClick = { stickerFormat.value = f }, label = { Text(f.label) })
                    }
                }
                BoxWithConstraints(Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black)) {
                    val cropImg = remember(picked) { picked.asImageBitmap() }
                    StickerCropBoxContent(
                        picked, cropImg, stickerFormat, cropImgScale, cropImgOffsetX, cropImgOffsetY,
                        cropLeft, cropTop, cropRight, cropBottom
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                    Button(onClick = {
                        croppedPreviewBitmap.value = cropStickerBitmap(
                            picked, cropLeft.floatValue, cropTop.floatValue, cropRight.floatValue, cropBottom.floatValue,
                            stickerFormat.value.outW, stickerFormat.value.outH
                        )
                        phase.value = CreatorPhase.EDITOR
                    }) { Text("Weiter") }
                    TextButton(onClick = onCreated) { Text("Verwerfen") }
                }
            } else if (videoUri.value != null && (phase.value == CreatorPhase.RANGE_SELECT || phase.value == CreatorPhase.PROCESSING)) {
                // Up to three seconds of the video become an animated sticker.
                val uri = videoUri.value!!
                picked?.let { Image(it.asImageBitmap(), "Video-Vorschau", Modifier.fillMaxWidth().heightIn(max = 220.dp), contentScale = ContentScale.Fit) }
                val startS = rangeStartMs.floatValue / 1000f
                val endS = (rangeStartMs.floatValue + rangeDurationMs.floatValue) / 1000f
                Text("Ausschnitt: %.1f s – %.1f s".format(startS, endS), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                val maxStart = (videoDurationMs.longValue - rangeDurationMs.floatValue.toLong()).coerceAtLeast(0L).toFloat()
                if (maxStart > 0f) {
                    Slider(
                        value = rangeStartMs.floatValue.coerceIn(0f, maxStart),
                        onValueChange = { rangeStartMs.floatValue = it },
                        valueRange = 0f..maxStart,
                        onValueChangeFinished = {
                            val at = rangeStartMs.floatValue.toLong()
                            scope.launch {
                                sourceBitmap.value = withContext(Dispatchers.IO) { getVideoFrameBitmap(context, uri, at, 480) } ?: sourceBitmap.value
                            }
                        }
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        enabled = !isProcessing.value,
                        onClick = {
                            errorMsg.value = ""
                            isProcessing.value = true
                            phase.value = CreatorPhase.PROCESSING
                            scope.launch {
                                createGifFromVideo(context, viewModel, uri, rangeStartMs.floatValue.toLong(), rangeDurationMs.floatValue.toLong()) { ok, error ->
                                    isProcessing.value = false
                                    if (ok) { videoUri.value = null; onCreated() }
                                    else { errorMsg.value = error ?: "Der Sticker konnte nicht erstellt werden."; phase.value = CreatorPhase.RANGE_SELECT }
                                }
                            }
                        }
                    ) { Text("Sticker erstellen") }
                    TextButton(enabled = !isProcessing.value, onClick = { videoUri.value = null; onCreated() }) { Text("Verwerfen") }
                }
            } else if (phase.value == CreatorPhase.MULTI_IMAGE_GIF || (phase.value == CreatorPhase.PROCESSING && multiImageUris.value.isNotEmpty())) {
                // The pictures become the frames of one animated sticker, in the order picked.
                Text("${multiImageUris.value.size} Bilder gewählt", fontSize = 14.sp)
                val thumbnails = UriThumbnailContent(multiImageUris.value)
                androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 8.dp)) {
                    items(multiImageUris.value.size) { i -> with(thumbnails) { Item(i) } }
                }
                Text("Dauer je Bild: ${gifFrameDelayMs.intValue} ms", fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                Slider(
                    value = gifFrameDelayMs.intValue.toFloat(),
                    onValueChange = { gifFrameDelayMs.intValue = (it / 50f).roundToInt() * 50 },
                    valueRange = 100f..1000f
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        enabled = !isProcessing.value,
                        onClick = {
                            errorMsg.value = ""
                            isProcessing.value = true
                            phase.value = CreatorPhase.PROCESSING
                            scope.launch {
                                createStickerGif(context, viewModel, multiImageUris, gifFrameDelayMs, {
                                    multiImageUris.value = emptyList()
                                    onCreated()
                                }, isProcessing, errorMsg, phase)
                            }
                        }
                    ) { Text("GIF erstellen") }
                    TextButton(enabled = !isProcessing.value, onClick = { multiImageUris.value = emptyList(); onCreated() }) { Text("Verwerfen") }
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 4.dp)) {
                    OutlinedButton(enabled = !isProcessing.value, onClick = { imageLauncher.launch("image/*") }) { Text("Aus Bild") }
                    OutlinedButton(enabled = !isProcessing.value, onClick = { gifLauncher.launch("image/gif") }) { Text("GIF importieren") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 4.dp)) {
                    OutlinedButton(enabled = !isProcessing.value, onClick = { multiImageLauncher.launch("image/*") }) { Text("GIF aus Bildern") }
                    OutlinedButton(enabled = !isProcessing.value, onClick = { videoLauncher.launch("video/*") }) { Text("Aus Video") }
                }
                if (stickers.isEmpty()) {
                    Text(
                        "Noch keine eigenen Sticker.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 24.dp)
                    )
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        items(stickers.size) { i ->
                            val sticker = stickers[i]
                            AsyncImage(
                                model = viewModel.toAbsoluteUrl(sticker.url),
                                contentDescription = "Sticker ${i + 1}",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).combinedClickable(
                                    onClick = {
                                        viewModel.sendStickerMessage(chatId, sticker.url)
                                        onDismiss()
                                    },
                                    onLongClick = { deleteCandidate.value = sticker }
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    deleteCandidate.value?.let { sticker ->
        AlertDialog(
            onDismissRequest = { deleteCandidate.value = null },
            title = { Text("Sticker löschen?") },
            text = { Text("Der Sticker wird aus deinen Stickern entfernt.") },
            confirmButton = {
                TextButton(onClick = {
                    deleteCandidate.value = null
                    viewModel.removeSticker(sticker.id)
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { deleteCandidate.value = null }) { Text("Abbrechen") } }
        )
    }
}
