/*
 * Handles taps on the sticker canvas whenever the brush is not active, the inverse of
 * StickerBrushDragHandler's check. TEXT and EMOJI store the tap position in pendingTextOffset or
 * pendingEmojiOffset and then open the text dialog or emoji picker. Any other tool hit-tests the
 * existing overlays and toggles which one is selected.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.input.TextFieldValue

internal class StickerOverlayTapHandler(
    private val activeTool: MutableState<StickerEditorTool>,
    private val densityFloat: Float,
    private val showTextDialog: MutableState<Boolean>,
    private val textInput: MutableState<TextFieldValue>,
    private val showStickerEmojiOverlayPicker: MutableState<Boolean>,
    private val textOverlays: MutableState<List<StickerTextOverlay>>,
    private val emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val selectedOverlayId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // This check runs once per block start, but the when below re-reads activeTool on every
        // tap. Switching among the non-brush tools therefore takes effect on the next tap.
        if (activeTool.value != StickerEditorTool.BRUSH) {
            detectTapGestures { offset ->
                when (activeTool.value) {
                    StickerEditorTool.TEXT -> {
                        pendingTextOffset = offset
                        showTextDialog.value = true
                        // Clearing the input on each tap keeps earlier text out of the new
                        // overlay's dialog.
                        textInput.value = TextFieldValue("")
                    }
                    StickerEditorTool.EMOJI -> {
                        pendingEmojiOffset = offset
                        showStickerEmojiOverlayPicker.value = true
                    }
                    else -> {
                        // hitId is null when no overlay is under the tap. With "a" selected, a tap
                        // on "b" selects "b", and a tap on empty space clears the selection.
                        val hitId = findOverlayAtPos(
                            offset, 
                            textOverlays.value, 
                            emojiOverlays.value, 
                            densityFloat
                        )
                        // Tapping the already selected overlay deselects it
                        selectedOverlayId.value = if (hitId == selectedOverlayId.value) null else hitId
                    }
                }
            }
        }
    }
}
