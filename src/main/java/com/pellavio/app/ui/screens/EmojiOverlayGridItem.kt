/*
 * Draws one emoji grid cell as a 40 dp button showing the emoji at 22 sp. Pressing it appends a
 * size-36 emoji overlay at the pending offset, selects that overlay, clears the active tool and
 * closes the picker. All of this state lives in the MutableState holders passed in, which the rest
 * of the editor shares.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EmojiOverlayGridItem(
    private val items: List<String>,
    private val vEmojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    private val vPendingOffset: MutableState<Offset>,
    private val vSelectedOverlayId: MutableState<String?>,
    private val vActiveTool: MutableState<StickerEditorTool?>,
    private val vShowEmojiPicker: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(
        p1: LazyGridItemScope,
        p2: Int
    ) {
        // p2 is the cell's index in the grid and must be within items, or the lookup throws.
        val emoji = items[p2]
        // The click handler reads last() right after appending, so it selects the overlay just
        // created, because that overlay is the final element of the new list.
        TextButton(
            onClick = {
                // Add the emoji at the pending position and select the new overlay
                vEmojiOverlays.value = vEmojiOverlays.value + StickerEmojiOverlay(emoji = emoji, offset = vPendingOffset.value, size = 36f)
                vSelectedOverlayId.value = vEmojiOverlays.value.last().id
                vActiveTool.value = StickerEditorTool.NONE
                vShowEmojiPicker.value = false
            },
            modifier = Modifier.size(40.dp),
            contentPadding = PaddingValues(0.dp)
        ) { Text(emoji, fontSize = 22.sp) }
    }
}
