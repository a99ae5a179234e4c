/*
 * Wraps the sticker creator's content in a full-screen Material surface painted with the theme
 * background. It keeps no state of its own: the caller creates every holder (phase, source media,
 * crop rectangle, trim range, background-removal results, drawing and overlay lists, drag anchors,
 * dialog flags) and this function hands each one down to StickerCreatorSheetContent under the same
 * name. Because holders are passed instead of their values, the content can both read and write
 * them, and its changes reach the caller without any callbacks.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * No parameter's value is read here, so no state change makes this function recompose on its own;
 * only the content below, which reads the values, is invalidated. The four launchers take a String
 * input and return a Uri, or a list of them for the multi-image one, and are only forwarded.
 * Adding a parameter means adding it both to this signature and to the call below.
 */
@Composable
internal fun StickerCreatorSheetSurface(
    phase: androidx.compose.runtime.MutableState<CreatorPhase>,
    onDismiss: () -> Unit,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    videoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    gifLauncher: ManagedActivityResultLauncher<String, Uri?>,
    multiImageLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    scope: CoroutineScope,
    context: Context,
    sourceUri: androidx.compose.runtime.MutableState<Uri?>,
    rangeStartMs: androidx.compose.runtime.MutableFloatState,
    sourceBitmap: androidx.compose.runtime.MutableState<Bitmap?>,
    cropLeft: androidx.compose.runtime.MutableFloatState,
    cropTop: androidx.compose.runtime.MutableFloatState,
    cropRight: androidx.compose.runtime.MutableFloatState,
    cropBottom: androidx.compose.runtime.MutableFloatState,
    cropImgScale: androidx.compose.runtime.MutableFloatState,
    cropImgOffsetX: androidx.compose.runtime.MutableFloatState,
    cropImgOffsetY: androidx.compose.runtime.MutableFloatState,
    videoDurationMs: androidx.compose.runtime.MutableLongState,
    rangeDurationMs: androidx.compose.runtime.MutableFloatState,
    sourceIsVideo: androidx.compose.runtime.MutableState<Boolean>,
    croppedPreviewBitmap: androidx.compose.runtime.MutableState<Bitmap?>,
    bgRemoved: androidx.compose.runtime.MutableState<Boolean>,
    bgRemovedBitmap: androidx.compose.runtime.MutableState<Bitmap?>,
    stickerFormat: androidx.compose.runtime.MutableState<StickerFormat>,
    viewModel: MainViewModel,
    densityFloat: Float,
    isRemovingBg: androidx.compose.runtime.MutableState<Boolean>,
    activeTool: androidx.compose.runtime.MutableState<StickerEditorTool>,
    drawPaths: androidx.compose.runtime.MutableState<List<DrawPath>>,
    textOverlays: androidx.compose.runtime.MutableState<List<StickerTextOverlay>>,
    emojiOverlays: androidx.compose.runtime.MutableState<List<StickerEmojiOverlay>>,
    selectedOverlayId: androidx.compose.runtime.MutableState<String?>,
    isProcessing: androidx.compose.runtime.MutableState<Boolean>,
    canvasSize: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.IntSize>,
    errorMsg: androidx.compose.runtime.MutableState<String?>,
    handleTouchRadius: Float,
    handleRadius: Float,
    brushColor: androidx.compose.runtime.MutableState<Color>,
    currentPathPoints: androidx.compose.runtime.MutableState<List<Offset>>,
    showTextDialog: androidx.compose.runtime.MutableState<Boolean>,
    textInput: androidx.compose.runtime.MutableState<TextFieldValue> ,
    showStickerEmojiOverlayPicker: androidx.compose.runtime.MutableState<Boolean>,
    overlayDragMode: androidx.compose.runtime.MutableState<OverlayDragMode>,
    dragCenterX: androidx.compose.runtime.MutableFloatState,
    dragCenterY: androidx.compose.runtime.MutableFloatState,
    dragStartAngle: androidx.compose.runtime.MutableFloatState,
    dragStartRotation: androidx.compose.runtime.MutableFloatState,
    dragStartDist: androidx.compose.runtime.MutableFloatState,
    dragStartScale: androidx.compose.runtime.MutableFloatState,
    multiImageUris: androidx.compose.runtime.MutableState<List<Uri>>,
    gifFrameDelayMs: androidx.compose.runtime.MutableIntState,
) {
    // Surface fills all available space and sets the content color to the one that matches the
    // background color, so text and icons inside get a readable default without setting it
    // themselves.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Every argument is passed by name. Many parameters share a type (the four crop edges, the
        // crop scale and offsets, the trim start and length, and the six drag anchors are all
        // MutableFloatState), so positional passing would let a swapped pair compile without
        // error; naming keeps each holder bound to its matching parameter. densityFloat,
        // handleTouchRadius and handleRadius are plain Floats, not holders, so new values for them
        // only arrive when the caller recomposes this function.
        StickerCreatorSheetContent(
            phase = phase,
            onDismiss = onDismiss,
            imageLauncher = imageLauncher,
            videoLauncher = videoLauncher,
            gifLauncher = gifLauncher,
            multiImageLauncher = multiImageLauncher,
            scope = scope,
            context = context,
            sourceUri = sourceUri,
            rangeStartMs = rangeStartMs,
            sourceBitmap = sourceBitmap,
            cropLeft = cropLeft,
            cropTop = cropTop,
            cropRight = cropRight,
            cropBottom = cropBottom,
            cropImgScale = cropImgScale,
            cropImgOffsetX = cropImgOffsetX,
            cropImgOffsetY = cropImgOffsetY,
            videoDurationMs = videoDurationMs,
            rangeDurationMs = rangeDurationMs,
            sourceIsVideo = sourceIsVideo,
            croppedPreviewBitmap = croppedPreviewBitmap,
            bgRemoved = bgRemoved,
            bgRemovedBitmap = bgRemovedBitmap,
            stickerFormat = stickerFormat,
            viewModel = viewModel,
            densityFloat = densityFloat,
            isRemovingBg = isRemovingBg,
            activeTool = activeTool,
            drawPaths = drawPaths,
            textOverlays = textOverlays,
            emojiOverlays = emojiOverlays,
            selectedOverlayId = selectedOverlayId,
            isProcessing = isProcessing,
            canvasSize = canvasSize,
            errorMsg = errorMsg,
            handleTouchRadius = handleTouchRadius,
            handleRadius = handleRadius,
            brushColor = brushColor,
            currentPathPoints = currentPathPoints,
            showTextDialog = showTextDialog,
            textInput = textInput,
            showStickerEmojiOverlayPicker = showStickerEmojiOverlayPicker,
            overlayDragMode = overlayDragMode,
            dragCenterX = dragCenterX,
            dragCenterY = dragCenterY,
            dragStartAngle = dragStartAngle,
            dragStartRotation = dragStartRotation,
            dragStartDist = dragStartDist,
            dragStartScale = dragStartScale,
            multiImageUris = multiImageUris,
            gifFrameDelayMs = gifFrameDelayMs,
        )
    }
}
