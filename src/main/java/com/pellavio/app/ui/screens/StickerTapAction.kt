package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pellavio.app.data.network.UserStickerResponse

/**
 * Click of one sticker tile in the picker grid: places [sticker] on the picture shown (see
 * [AddStickerImageOverlay]). The grid hands its editor state over untyped; it is the overlay
 * list, the pending offset, the active tool and the picker flag of the image status editor.
 */
@Suppress("UNCHECKED_CAST")
internal class StickerTapAction(
    sticker: UserStickerResponse,
    stickerOverlays: MutableState<*>,
    pendingOffset: MutableState<*>,
    activeTool: MutableState<*>,
    showEmojiPicker: MutableState<*>,
) : () -> Unit {
    private val add = AddStickerImageOverlay(
        sticker,
        stickerOverlays as MutableState<List<StickerImageOverlay>>,
        pendingOffset as MutableState<Offset>,
        activeTool as MutableState<StickerEditorTool?>,
        showEmojiPicker as MutableState<Boolean>,
    )

    override fun invoke() = add()
}
