/*
 * Click handler that adds an image overlay, built from the sticker's URL at the pending offset, to
 * the shared overlay list. It then sets the active tool to NONE and hides the emoji picker.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pellavio.app.data.network.UserStickerResponse

internal class AddStickerImageOverlay(
    private val sticker: UserStickerResponse,
    private val vStickerOverlays: MutableState<List<StickerImageOverlay>>,
    private val vPendingOffset: MutableState<Offset>,
    private val vActiveTool: MutableState<StickerEditorTool?>,
    private val vShowEmojiPicker: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        // List plus returns a new list, so assigning it changes the state's value and observers
        // recompose.
        vStickerOverlays.value = vStickerOverlays.value + StickerImageOverlay(imageUrl = sticker.url, offset = vPendingOffset.value)
        vActiveTool.value = StickerEditorTool.NONE
        vShowEmojiPicker.value = false
    }
}
