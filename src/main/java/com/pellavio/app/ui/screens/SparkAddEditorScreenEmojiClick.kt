/*
 * Click action for one emoji in the picker. It appends a size 36 overlay at the pending offset,
 * selects that overlay, clears the active tool and hides the picker, in that order.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Adds the picked emoji at the pending offset, selects it and closes the picker. */
internal class SparkAddEditorScreenEmojiClick(
    private val emoji: String,
    private val spEmojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val spPendingOffset: MutableState<Offset>,
    private val spSelectedId: MutableState<String?>,
    private val spActiveTool: MutableState<StickerEditorTool>,
    private val spShowEmojiPicker: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        // A new list is assigned instead of mutating the old one, so the state holder sees a
        // changed value.
        spEmojiOverlays.value = spEmojiOverlays.value + StickerEmojiOverlay(
            emoji = emoji,
            offset = spPendingOffset.value,
            size = 36f,
        )
        spSelectedId.value = spEmojiOverlays.value.last().id
        spActiveTool.value = StickerEditorTool.NONE
        spShowEmojiPicker.value = false
    }
}
