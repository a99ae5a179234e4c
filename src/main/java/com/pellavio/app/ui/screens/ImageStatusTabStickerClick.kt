package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pellavio.app.data.network.UserStickerResponse

/**
 * Tap on a sticker of the picker: it is placed at the pending offset that emojis use as well, the
 * tool resets and the picker closes. The selected overlay is left unchanged.
 */
internal class ImageStatusTabStickerClick(
    private val sticker: UserStickerResponse,
    private val stickerOverlays: MutableState<List<StickerImageOverlay>>,
    private val pendingOverlayOffset: MutableState<Offset>,
    private val overlayActiveTool: MutableState<StickerEditorTool>,
    private val showOverlayEmojiPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        stickerOverlays.value = stickerOverlays.value + StickerImageOverlay(
            id = "sticker_" + sticker.id,
            stickerId = sticker.id,
            imageUrl = sticker.stickerImageUrl,
            offset = pendingOverlayOffset.value,
        )
        overlayActiveTool.value = StickerEditorTool.NONE
        showOverlayEmojiPicker.value = false
    }
}
