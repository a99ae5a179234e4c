/*
 * Collects the sticker creator's state holders. When run is called, it reads their current values
 * and passes them, with an upload result callback, to processAndUpload. Each value is read once at
 * call time, so later edits to these states do not affect a call that has already started. The
 * callback clears the processing flag, then either dismisses the screen or returns to the editor
 * with an error.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.pellavio.app.ui.MainViewModel

internal class ProcessStickerAction(
    private val context: Context,
    private val viewModel: MainViewModel,
    private val densityFloat: Float,
    private val sourceUri: MutableState<Uri?>,
    private val sourceIsVideo: MutableState<Boolean>,
    private val rangeStartMs: MutableFloatState,
    private val rangeDurationMs: MutableFloatState,
    private val sourceBitmap: MutableState<Bitmap?>,
    private val drawPaths: MutableState<List<DrawPath>>,
    private val textOverlays: MutableState<List<StickerTextOverlay>>,
    private val emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val canvasSize: MutableState<IntSize>,
    private val cropLeft: MutableFloatState,
    private val cropTop: MutableFloatState,
    private val cropRight: MutableFloatState,
    private val cropBottom: MutableFloatState,
    private val stickerFormat: MutableState<StickerFormat>,
    private val bgRemoved: MutableState<Boolean>,
    private val bgRemovedBitmap: MutableState<Bitmap?>,
    private val onDismiss: () -> Unit,
    private val isProcessing: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val phase: MutableState<CreatorPhase>,
) {
    suspend fun run() {
        // sourceUri must be set before run is called, because the !! throws if it is null. toLong
        // truncates the range floats, so 1500.9 ms becomes 1500. The output size comes from the
        // selected format's outW and outH, and each call builds a new result handler.
        processAndUpload(
            context, viewModel,
            sourceUri.value!!, sourceIsVideo.value,
            rangeStartMs.floatValue.toLong(), rangeDurationMs.floatValue.toLong(),
            sourceBitmap.value,
            drawPaths.value, textOverlays.value, emojiOverlays.value, canvasSize.value, densityFloat,
            cropLeft.floatValue, cropTop.floatValue, cropRight.floatValue, cropBottom.floatValue,
            stickerFormat.value.outW, stickerFormat.value.outH,
            bgRemoved.value, bgRemovedBitmap.value,
            UploadResultHandler(onDismiss, isProcessing, errorMsg, phase)::invoke,
        )
    }

}
