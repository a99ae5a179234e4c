/*
 * Handles taps on the editing canvas according to the active sticker tool. The text and emoji
 * tools record the tap point and open their input dialog. Any other tool selects or deselects the
 * overlay under the tap.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures

suspend fun androidx.compose.ui.input.pointer.PointerInputScope.handleVideoStatusTabTaps(
    activeTool: androidx.compose.runtime.MutableState<StickerEditorTool>,
    density: Float,
    pendingOffset: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    showTextDialog: androidx.compose.runtime.MutableState<Boolean>,
    textInput: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    showEmojiPicker: androidx.compose.runtime.MutableState<Boolean>,
    textOverlays: androidx.compose.runtime.MutableState<List<StickerTextOverlay>>,
    emojiOverlays: androidx.compose.runtime.MutableState<List<StickerEmojiOverlay>>,
    selectedOverlayId: androidx.compose.runtime.MutableState<String?>
) {
    // The tool is checked once when this runs, so with BRUSH active no tap detector is installed
    // at all. After that, each tap reads the current tool.
    if (activeTool.value != StickerEditorTool.BRUSH) {
        detectTapGestures { offset ->
            when (activeTool.value) {
                StickerEditorTool.TEXT -> {
                    pendingOffset.value = offset
                    showTextDialog.value = true
                    // Clears leftover text so that each new text overlay starts empty.
                    textInput.value = androidx.compose.ui.text.input.TextFieldValue("")
                }
                StickerEditorTool.EMOJI -> {
                    pendingOffset.value = offset
                    showEmojiPicker.value = true
                }
                else -> {
                    val overlay = findOverlayAtPos(
                        offset,
                        textOverlays.value,
                        emojiOverlays.value,
                        density
                    )
                    // Tapping the overlay that is already selected deselects it, and tapping
                    // another overlay moves the selection to that one.
                    selectedOverlayId.value =
                        if (overlay == selectedOverlayId.value) null else overlay
                }
            }
        }
    }
}
