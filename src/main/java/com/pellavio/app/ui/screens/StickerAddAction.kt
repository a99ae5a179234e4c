/*
 * Click callback that appends an image overlay for the sticker's URL at the pending offset, then
 * clears the active tool and hides the picker.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pellavio.app.data.network.UserStickerResponse

internal class StickerAddAction(
    private val sticker: UserStickerResponse,
    private val stickerOverlays: MutableState<List<StickerImageOverlay>>,
    private val pendingOverlayOffset: MutableState<Offset>,
    private val overlayActiveTool: MutableState<StickerEditorTool>,
    private val showOverlayEmojiPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        stickerOverlays.value =
            stickerOverlays.value + StickerImageOverlay(
                imageUrl = sticker.url,
                offset = pendingOverlayOffset.value,
            )
        // Unlike the emoji path, no overlay is selected afterwards and no size is passed.
        overlayActiveTool.value = StickerEditorTool.NONE
        showOverlayEmojiPicker.value = false
    }
}
