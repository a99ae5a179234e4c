/*
 * Draws one sticker cell of a lazy grid: the entry at the given index is shown as a 72dp cropped
 * thumbnail with rounded corners, and a tap runs a StickerAddAction. The four mutable states are
 * not read here; they are only handed to that action.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.data.network.UserStickerResponse

class ImageStatusTabItem(
    val items: List<Any?>,
    val stickerOverlays: MutableState<List<StickerImageOverlay>>,
    val pendingOverlayOffset: MutableState<Offset>,
    val overlayActiveTool: MutableState<StickerEditorTool>,
    val showOverlayEmojiPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry in items must be a UserStickerResponse; anything else, null included, makes
        // this cast throw.
        val sticker = items[index] as UserStickerResponse
        // Keyed on the sticker alone, so the action is rebuilt only when the cell shows a
        // different sticker, not when the state holders are replaced.
        val tmpClick = remember (sticker) {
            StickerAddAction(
                sticker,
                stickerOverlays,
                pendingOverlayOffset,
                overlayActiveTool,
                showOverlayEmojiPicker
            )
        }
        val tmpModifier = Modifier.size(72.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(true, onClick = tmpClick)
        Box(
            modifier = tmpModifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Relative sticker paths are resolved against the backend host
            val tmpUrl = if (sticker.url.startsWith("http")) sticker.url else "https://app.example${sticker.url}"
            val tmpCoilModifier = Modifier.fillMaxSize()
            AsyncImage(
                model = tmpUrl,
                contentDescription = null,
                modifier = tmpCoilModifier,
                contentScale = ContentScale.Crop
            )
        }
    }
}
