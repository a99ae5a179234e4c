/*
 * Handles taps on the sticker editor's overlay layer, with the action chosen by the active tool.
 * The text and emoji tools remember the tap point and open their input. Other non-brush tools
 * toggle selection of the overlay found at the tap. All effects are written into the caller's
 * state holders.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.input.TextFieldValue

internal suspend fun PointerInputScope.detectOverlayTaps(
    overlayActiveTool: MutableState<StickerEditorTool>,
    density: Float,
    pendingOverlayOffset: MutableState<Offset>,
    showOverlayTextDialog: MutableState<Boolean>,
    overlayTextInput: MutableState<TextFieldValue>,
    showOverlayEmojiPicker: MutableState<Boolean>,
    textOverlays: MutableState<List<StickerTextOverlay>>,
    emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    selectedOverlayId: MutableState<String?>
) {
    // With the brush tool, no tap detection starts at all. The tool is read only once here, while
    // onTap re-reads it on each tap.
    if (overlayActiveTool.value == StickerEditorTool.BRUSH) return
    detectTapGestures(
        onTap = { tapOffset ->
            when (overlayActiveTool.value) {
                StickerEditorTool.TEXT -> {
                    pendingOverlayOffset.value = tapOffset
                    showOverlayTextDialog.value = true
                    // Clears any earlier input so the dialog opens empty.
                    overlayTextInput.value = TextFieldValue("")
                }
                StickerEditorTool.EMOJI -> {
                    pendingOverlayOffset.value = tapOffset
                    showOverlayEmojiPicker.value = true
                }
                else -> {
                    // Tapping the already selected overlay deselects it
                    val nearId = findOverlayAtPos(tapOffset, textOverlays.value, emojiOverlays.value, density)
                    selectedOverlayId.value = if (nearId == selectedOverlayId.value) null else nearId
                }
            }
        }
    )
}
