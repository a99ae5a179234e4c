/*
 * Renders one square gallery-grid cell for the entry at a given index: a video thumbnail with a
 * play badge, a cropped image, or a generic media icon, depending on the message's media type.
 * Tapping the cell writes the entry's message and URL into two shared mutable states, which the
 * screen observes. The entry list is fixed when the object is built, so the grid's item count must
 * match it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

// Cell content of the media gallery grid; a tap selects the entry for the media action sheet.
class MediaGridItemContent(
    private val items: List<GalleryEntry>,
    private val mediaActionMessage: MutableState<MessageEntity?>,
    private val mediaActionUrl: MutableState<String?>,
    private val viewModel: MainViewModel
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid must be built with items.size cells.
        val item = items[index]
        val msg = item.message
        // The click handler is remembered with msg and item as keys, so it is rebuilt only when
        // the cell shows a different entry, and each tap sets both states.
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = remember(msg, item) { { mediaActionMessage.value = msg; mediaActionUrl.value = item.url } }),
            contentAlignment = Alignment.Center
        ) {
            // Media types are matched as exact strings; any other value falls through to the
            // generic icon.
            when (msg.mediaType) {
                "video" -> {
                    // Videos take their thumbnail from msg.mediaUrl, with an empty string when it
                    // is null, while image types load item.url.
                    VideoThumbnailImage(
                        msg.mediaUrl ?: "",
                        viewModel,
                        Modifier.fillMaxSize()
                    )
                    // Declared after the thumbnail, so the Box draws it on top.
                    Icon(
                        Icons.Default.PlayCircle,
                        null,
                        Modifier.size(32.dp).align(Alignment.Center),
                        Color.White.copy(alpha = 0.85f)
                    )
                }
                "image", "multi_image", "gif", "sticker" -> Image(
                    rememberAsyncImagePainter(item.url),
                    null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                else -> Icon(Icons.Default.PermMedia, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
