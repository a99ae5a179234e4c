/*
 * Renders one cell of a sticker grid as a 72dp rounded, clickable box with the sticker image
 * cropped to fill it. The class holds the sticker list and four shared state holders, and invoke
 * is called once per grid index. A tap runs a StickerTapAction built from that sticker and the
 * same four states.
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.data.network.UserStickerResponse
import kotlin.text.startsWith

/** Named composable lambda for the sticker grid itemContent. */
class StickerGridItem(
    private val items: List<UserStickerResponse>,
    private val vStickerOverlays: MutableState<*>,
    private val vPendingOffset: MutableState<*>,
    private val vActiveTool: MutableState<*>,
    private val vShowEmojiPicker: MutableState<*>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Index must lie within items, or this lookup throws.
        val sticker = items[index]
        // Keyed on the sticker, so the action is rebuilt only when this cell shows a different
        // sticker, not on every recomposition.
        val onClick: () -> Unit = remember(sticker) {
            StickerTapAction(sticker, vStickerOverlays, vPendingOffset, vActiveTool, vShowEmojiPicker)
        }
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // Relative sticker paths are resolved against the server host.
            AsyncImage(
                model              = if (sticker.url.startsWith("http")) sticker.url else "https://chat.example${sticker.url}",
                contentDescription = null,
                modifier           = Modifier.fillMaxSize(),
                contentScale       = ContentScale.Crop,
            )
        }
    }
}
