/*
 * Builds the lazy-grid item content for sticker texts. Each index becomes a 40dp button whose
 * click passes that text, together with the shared overlay, selection, tool and picker states, to
 * onStickerTextClicked.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The returned lambda indexes stickerTextList, so the grid's item count must not exceed its size,
 * and clicks write into the caller's state holders.
 */
fun stickerItemContent(
    stickerTextList: List<String>,
    emojiOverlays: MutableState<List<EmojiOverlayState>>,
    selectedOverlayId: MutableState<Int>,
    activeTool: MutableState<RightTool>,
    showStickerEmojiOverlayPicker: MutableState<Boolean>,
): @Composable LazyGridItemScope.(Int) -> Unit = { i ->
    val s = stickerTextList[i]
    TextButton(
        onClick = {
            onStickerTextClicked(
                stickerText = s,
                emojiOverlays = emojiOverlays,
                selectedOverlayId = selectedOverlayId,
                activeTool = activeTool,
                showStickerEmojiOverlayPicker = showStickerEmojiOverlayPicker,
            )
        },
        modifier = Modifier.size(40.dp),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The label shows the same text that the click passes on.
        StickerTextLabel(text = s)
    }
}
