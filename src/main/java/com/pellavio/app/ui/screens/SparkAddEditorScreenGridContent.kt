/*
 * Shows a fixed list of overlay emojis as a scrollable grid, and a tap on one adds a new emoji
 * overlay at the position held in the pending offset state. The caller owns all five states. The
 * canvas tap handler sets that offset in emoji mode before it opens the picker.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Grid of overlay emojis for the sticker editor. */
@Composable
internal fun sparkInvokeGridContent(
    spEmojiOverlaysState: MutableState<List<StickerEmojiOverlay>>,
    spPendingOffsetState: MutableState<Offset>,
    spSelectedIdState: MutableState<String?>,
    spActiveToolState: MutableState<StickerEditorTool>,
    spShowEmojiPickerState: MutableState<Boolean>,
) {
    // Eight fixed columns with a 360 dp height cap: with 40 dp buttons and 2 dp gaps, about eight
    // rows fit before the grid scrolls.
    LazyVerticalGrid(
        columns = GridCells.Fixed(8),
        modifier = Modifier.heightIn(max = 360.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The click replaces the overlay list with a new one instead of changing it in place. The
        // new overlay becomes selected, the tool resets to none and the picker closes, so later
        // canvas taps go to selection.
        items(OVERLAY_EMOJIS) { emoji ->
            TextButton(
                onClick = {
                    val overlay = StickerEmojiOverlay(offset = spPendingOffsetState.value, emoji = emoji)
                    spEmojiOverlaysState.value = spEmojiOverlaysState.value + overlay
                    spSelectedIdState.value = overlay.id
                    spActiveToolState.value = StickerEditorTool.NONE
                    spShowEmojiPickerState.value = false
                },
                modifier = Modifier.size(40.dp),
                contentPadding = PaddingValues(0.dp),
            ) { Text(emoji, fontSize = 22.sp) }
        }
    }
}
