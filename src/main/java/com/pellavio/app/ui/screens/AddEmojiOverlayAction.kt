/*
 * Callback that appends a 36-size emoji overlay at pendingEmojiOffset, selects it, resets the tool
 * to NONE and closes the picker.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

class AddEmojiOverlayAction(
    private val emoji: String,
    private val emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val selectedOverlayId: MutableState<String?>,
    private val activeTool: MutableState<StickerEditorTool>,
    private val showStickerEmojiOverlayPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        emojiOverlays.value = emojiOverlays.value + StickerEmojiOverlay(emoji = emoji, offset = pendingEmojiOffset, size = 36f)
        // This runs after the append, so last() returns the new overlay.
        selectedOverlayId.value = emojiOverlays.value.last().id
        activeTool.value = StickerEditorTool.NONE
        showStickerEmojiOverlayPicker.value = false
    }
}
