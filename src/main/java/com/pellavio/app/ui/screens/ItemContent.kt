/*
 * Draws one cell of a lazy media grid for the gallery entry at the index the grid passes in. Each
 * cell is a square, rounded tile. Tapping it stores the entry's message and URL in the two shared
 * MutableState holders, so whatever reads them learns which media was picked. The message's
 * mediaType decides what the tile shows: a video thumbnail with a play badge, a cropped remote
 * image, or a fallback media icon.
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

// LazyGrid items() öğe içeriği: galeri hücresini çizer.
private class ItemContent(
    private val items: List<GalleryEntry>,
    private val mediaActionMessage: MutableState<MessageEntity?>,
    private val mediaActionUrl: MutableState<String?>,
    private val viewModel: MainViewModel,
) {

    /**
     * The index must lie inside items, because items[index] throws otherwise.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) = with(scope) {
        val entry = items[index]
        val msg = entry.message
        // With matchHeightConstraintsFirst = false the width sets the size, so a 100dp column
        // gives a 100dp by 100dp cell; clip comes before background so the fill follows the 6dp
        // rounded corners.
        val cellModifier = Modifier
            .aspectRatio(1f, matchHeightConstraintsFirst = false)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
        // Keyed on msg and entry, so the click lambda is rebuilt when this slot shows a different
        // entry and never writes an earlier entry's values.
        val onClick: () -> Unit = remember(msg, entry) {
            {
                mediaActionMessage.value = msg
                mediaActionUrl.value = entry.url
            }
        }
        Box(
            modifier = cellModifier.clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // A null or unlisted mediaType falls to the else branch and shows only the generic
            // icon.
            when (msg.mediaType) {
                "video" -> {
                    // Takes the message's mediaUrl, turning null into an empty string, while the
                    // image branch loads entry.url instead.
                    VideoThumbnailImage(
                        videoUrl = msg.mediaUrl.orEmpty(),
                        viewModel = viewModel,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Declared after the thumbnail, so the Box draws the play badge centered on
                    // top of it.
                    Icon(
                        imageVector = Icons.Default.PlayCircle,
                        contentDescription = null,
                        tint = Color.White.copy(alpha = 0.85f),
                        modifier = Modifier
                            .size(32.dp)
                            .align(Alignment.Center),
                    )
                }
                "image",
                "multi_image",
                "gif",
                "sticker" -> {
                    Image(
                        painter = rememberAsyncImagePainter(model = entry.url),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                else -> {
                    Icon(
                        imageVector = Icons.Default.PermMedia,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(32.dp),
                    )
                }
            }
        }
    }
}
