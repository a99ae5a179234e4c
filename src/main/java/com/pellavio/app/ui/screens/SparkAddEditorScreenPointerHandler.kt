/*
 * Turns canvas taps into editor state changes based on the active tool. Text and emoji modes store
 * the tap in the shared pending offset and open their dialog. Any other mode selects or deselects
 * an overlay.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.input.TextFieldValue

/** Handles tap gestures on the canvas; does nothing in brush mode. */
internal suspend fun PointerInputScope.sparkHandlePointerInput(
    spActiveToolState: MutableState<StickerEditorTool>,
    spPendingOffsetState: MutableState<Offset>,
    spShowTextDialogState: MutableState<Boolean>,
    spTextInputState: MutableState<TextFieldValue>,
    spShowEmojiPickerState: MutableState<Boolean>,
    spTextOverlaysState: MutableState<List<StickerTextOverlay>>,
    spEmojiOverlaysState: MutableState<List<StickerEmojiOverlay>>,
    spSelectedIdState: MutableState<String?>,
    sparkDensity: Float,
) {
    // The tool is checked only once, when this function starts, so brush mode installs no tap
    // detection; the when below reads the tool again on every tap.
    if (spActiveToolState.value == StickerEditorTool.BRUSH) return
    detectTapGestures { spPos ->
        when (spActiveToolState.value) {
            StickerEditorTool.TEXT -> {
                spPendingOffsetState.value = spPos
                spShowTextDialogState.value = true
                // Resets the input so the text dialog opens empty.
                spTextInputState.value = TextFieldValue("")
            }
            StickerEditorTool.EMOJI -> {
                spPendingOffsetState.value = spPos
                spShowEmojiPickerState.value = true
            }
            else -> {
                // When no overlay is hit, found is null and the selection is cleared; hitting a
                // different overlay selects that one.
                val found = findOverlayAtPos(spPos, spTextOverlaysState.value, spEmojiOverlaysState.value, sparkDensity)
                // Tapping the already selected overlay clears the selection
                spSelectedIdState.value = found.takeIf { it != spSelectedIdState.value }
            }
        }
    }
}
