/*
 * Renders one emoji cell of a lazy grid as a 40 dp button with no content padding. Pressing it
 * runs an EmojiOverlayAddAction that adds that emoji as an overlay. The state holders are passed
 * through unchanged, so the action writes to the same state objects this class received.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

internal class ItemsContent(
    private val items: List<String>,
    private val emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val pendingOverlayOffset: MutableState<Offset>,
    private val selectedOverlayId: MutableState<String?>,
    private val overlayActiveTool: MutableState<StickerEditorTool>,
    private val showOverlayEmojiPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        lazyGridItemScope: LazyGridItemScope,
        index: Int,
    ) {
        // The index comes from the grid and must lie within items, or this lookup throws.
        val emoji = items[index]
        TextButton(
            onClick = remember(emoji) {
                EmojiOverlayAddAction(
                    emoji = emoji,
                    emojiOverlays = emojiOverlays,
                    pendingOverlayOffset = pendingOverlayOffset,
                    selectedOverlayId = selectedOverlayId,
                    overlayActiveTool = overlayActiveTool,
                    showOverlayEmojiPicker = showOverlayEmojiPicker,
                )
            },
            modifier = Modifier.size(40.dp),
            contentPadding = PaddingValues(0.dp),
            content = { EmojiCellLabel(emoji)(this) },
        )
    }
}
