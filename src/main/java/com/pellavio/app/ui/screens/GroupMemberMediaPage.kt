/*
 * Shows one tab of a media browser: the tab's title is picked by page index, and the messages
 * filed under that title are shown. Photo/video and sticker/GIF tabs become a three-column
 * thumbnail grid built from gallery entries. All other tabs become a vertical list of document,
 * GIF, sticker, multi-document and voice/audio rows. Taps report back only by writing either a URL
 * into mediaActionUrl or a whole message into mediaActionMessage, both owned by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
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

@Composable
fun GroupMemberMediaPage(
    page: Int,
    tabs: List<String>,
    groupedMedia: Map<String, List<MessageEntity>>,
    viewModel: MainViewModel,
    mediaActionMessage: MutableState<MessageEntity?>,
    mediaActionUrl: MutableState<String?>,
) {
    // A page index outside the tab list, such as page 5 with three tabs, draws nothing.
    val cat = tabs.getOrNull(page) ?: return
    // A title with no entry in the map gives an empty grid or list instead of failing.
    val catItems = groupedMedia[cat] ?: emptyList<MessageEntity>()

    // Tabs are matched by their exact display text, so any other title falls through to the list
    // branch.
    if (cat == "Fotos & Videos" || cat == "Sticker/GIFs") {
        // Visual tabs are shown as a thumbnail grid, one cell per gallery entry
        val entries = remember(catItems) {
            // Keyed on catItems, so the entries are rebuilt only when the category's list changes,
            // not on every recomposition.
            buildGalleryEntries(catItems)
        }

        // Cells are forced square by aspectRatio(1f), so each row is three equal tiles.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The lazy grid requires entryKey to be unique across all entries; a repeated key
            // throws at runtime.
            items(entries, key = { it.entryKey }) { entry ->
                val msg = entry.message
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable {
                            // For these types the tapped entry's own URL is sent, so the exact
                            // image tapped is the one acted on. Image, video and unknown types
                            // send the whole message instead.
                            if (msg.mediaType == "multi_image" || msg.mediaType == "sticker" || msg.mediaType == "gif") {
                                mediaActionUrl.value = entry.url
                            } else {
                                mediaActionMessage.value = msg
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Image-like types load entry.url rather than msg.mediaUrl, matching the URL a
                    // tap would send.
                    when (msg.mediaType) {
                        "image", "multi_image", "sticker", "gif" -> {
                            Image(
                                painter = rememberAsyncImagePainter(entry.url),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        "video" -> {
                            // Video thumbnails come from the message's own mediaUrl. A null URL is
                            // passed on as an empty string.
                            VideoThumbnailImage(
                                msg.mediaUrl ?: "",
                                viewModel,
                                modifier = Modifier.fillMaxSize(),
                            )
                            // Declared after the thumbnail, so inside the Box it is drawn on top
                            // as a play overlay.
                            Icon(
                                Icons.Default.PlayCircle,
                                null,
                                modifier = Modifier
                                    .size(32.dp)
                                    .align(Alignment.Center),
                                tint = Color.White.copy(alpha = 0.85f),
                            )
                        }
                        else -> {
                            // Fallback for any media type not listed above: a generic icon on the
                            // tile background.
                            Icon(
                                Icons.Default.PermMedia,
                                null,
                                modifier = Modifier.size(32.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    } else {
        LazyColumn(Modifier.fillMaxSize()) {
        // localId is the lazy-list key, so it must be unique within catItems.
        items(catItems, key = { it.localId }) { msg ->
                val u = msg.mediaUrl
                // For "gif", the style is taken from the file name, which is the text after the
                // last slash and before any query. For example, ".../sticker_a.webp?x=1" gives
                // "sticker_a.webp" and therefore sticker style; other names get gif style. Types
                // not listed render nothing and take no space.
                when (msg.mediaType) {
                    "document" -> { com.pellavio.app.ui.components.MediaDocumentCard(u ?: "", viewModel) { mediaActionMessage.value = msg } }
                    "gif" -> { val fn = u?.substringAfterLast("/")?.substringBefore("?") ?: ""; val style = if (fn.startsWith("sticker_") || fn.startsWith("enc_multi_")) "sticker" else "gif"; com.pellavio.app.ui.components.MediaGifPlayer(url = u ?: "", viewModel = viewModel, style = style) { mediaActionMessage.value = msg } }
                    "sticker" -> { com.pellavio.app.ui.components.MediaGifPlayer(url = u ?: "", viewModel = viewModel, style = "sticker") { mediaActionMessage.value = msg } }
                    "multi_document" -> {
                        // A null mediaUrl is replaced by the text "[]" before parsing.
                        val items = com.pellavio.app.utils.parseMultiDocumentItems(msg.mediaUrl ?: "[]")
                        Column(Modifier.fillMaxWidth()) {
                            // One card is shown per parsed document, but every card reports the
                            // same parent message when tapped.
                            items.forEach { d -> com.pellavio.app.ui.components.MediaDocumentCard(d.url, viewModel) { mediaActionMessage.value = msg } }
                        }
                    }
                    "voice", "audio" -> {
                        // Voice and audio share the same small bubble and both report the message
                        // on tap.
                        com.pellavio.app.ui.components.MediaVoiceBubble(
                            voiceUrl = u ?: "",
                            viewModel = viewModel,
                            size = com.pellavio.app.ui.components.VoiceBubbleSize.SMALL,
                        ) { mediaActionMessage.value = msg }
                    }
                    else -> {}
                }
            }
        }
    }
}
