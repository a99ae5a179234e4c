/*
 * Appends an emoji overlay of fixed size 36 at the pending offset, selects it, clears the active
 * tool and hides the picker. Instances serve as no-argument click callbacks.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class EmojiOverlayAddAction(
    private val emoji: String,
    private val emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val pendingOverlayOffset: MutableState<Offset>,
    private val selectedOverlayId: MutableState<String?>,
    private val overlayActiveTool: MutableState<StickerEditorTool>,
    private val showOverlayEmojiPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A new list is assigned instead of mutating the old one, so the state sees a changed
        // value.
        emojiOverlays.value =
            emojiOverlays.value + StickerEmojiOverlay(
                emoji = emoji,
                offset = pendingOverlayOffset.value,
                size = 36f,
            )
        // The newly added overlay becomes the selected one.
        selectedOverlayId.value = emojiOverlays.value.last().id
        overlayActiveTool.value = StickerEditorTool.NONE
        showOverlayEmojiPicker.value = false
    }
}
