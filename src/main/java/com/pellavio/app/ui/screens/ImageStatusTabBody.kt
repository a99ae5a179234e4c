/*
 * Renders the overlay picker body: an eight-column emoji grid when the picker tab is 0, otherwise
 * a four-column grid of the user's stickers or an empty-state message. Tapping an emoji appends a
 * new emoji overlay at the pending offset, selects it, switches the active tool to emoji and
 * closes the picker. Sticker taps are handled by StickerGridItem. All state belongs to the caller
 * and is read and written through the passed State holders.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.network.UserStickerResponse

/** Overlay picker: emoji grid on tab 0, otherwise the user's own stickers. */
@Composable
internal fun ImageStatusTabBody(
    myStickers: State<List<UserStickerResponse>>,
    emojiPickerTab: MutableIntState,
    emojiOverlays: MutableState<List<StickerEmojiOverlay>>,
    pendingOverlayOffset: MutableState<Offset>,
    selectedOverlayId: MutableState<String?>,
    overlayActiveTool: MutableState<StickerEditorTool>,
    showOverlayEmojiPicker: MutableState<Boolean>,
    stickerOverlays: MutableState<List<StickerImageOverlay>>
) {
    // Any nonzero tab value falls through to the sticker branches, not just tab 1.
    if (emojiPickerTab.intValue == 0) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(8),
            modifier = Modifier.heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            items(OVERLAY_EMOJIS) { emoji ->
                Text(
                    text = emoji.toString(),
                    modifier = Modifier.clickable {
                        // The id joins the emoji text, an underscore and the current epoch
                        // milliseconds, so taps on different emojis or at different moments get
                        // distinct ids.
                        val newOverlay = StickerEmojiOverlay(
                            id = emoji.toString() + "_" + System.currentTimeMillis(),
                            emoji = emoji.toString(),
                            offset = pendingOverlayOffset.value
                        )
                        // Assigning a new list instead of mutating the old one changes the state
                        // value, which is what triggers recomposition of the overlay layer.
                        emojiOverlays.value = emojiOverlays.value + newOverlay
                        // Selecting the fresh overlay right away lets the editor target it without
                        // a second tap.
                        selectedOverlayId.value = newOverlay.id
                        overlayActiveTool.value = StickerEditorTool.EMOJI
                        // The picker closes after each emoji pick, so adding another emoji means
                        // reopening it.
                        showOverlayEmojiPicker.value = false
                    }
                )
            }
        }
    } else if (myStickers.value.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.status_creation_no_stickers),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        }
    } else {
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // StickerGridItem returns a function that is invoked here with the grid item scope and
            // the cell index, and it reads the sticker at that index from the current list.
            items(myStickers.value.size) { index ->
                StickerGridItem(myStickers.value, stickerOverlays, pendingOverlayOffset, overlayActiveTool, showOverlayEmojiPicker)(this, index)
            }
        }
    }
}
