package com.pellavio.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/** The tabs of the all-media dialog with their counts; a tap chooses the tab in [selectedTab]. */
@Composable
internal fun ContactAllMediaTabs(tabs: List<String>, groupedMedia: Map<String, List<MessageEntity>>, selectedTab: MutableIntState) {
    tabs.forEachIndexed { i, tab ->
        Tab(
            selected = selectedTab.intValue == i,
            onClick = { selectedTab.intValue = i },
            text = { Text("$tab (${groupedMedia[tab]?.size ?: 0})") }
        )
    }
}

/**
 * A square media tile of a contact's media: the picture, or a video's still with a play mark. A tap
 * runs [onClick], a long press [onLongPress] (the media actions), if given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ContactMediaTile(
    entry: GalleryEntry,
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    onLongPress: (() -> Unit)? = null,
) {
    val isVideo = entry.message.mediaType == "video" || entry.message.mediaType == "circle_video"
    Box(
        modifier.clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
        contentAlignment = Alignment.Center
    ) {
        if (isVideo) {
            VideoThumbnailImage(entry.url, viewModel, Modifier.fillMaxSize())
            Icon(Icons.Default.PlayCircle, null, Modifier.size(32.dp), Color.White.copy(alpha = 0.85f))
        } else {
            Image(rememberAsyncImagePainter(entry.url), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * A tap on a tile or row of the all-media dialog: opens the message's medium, for a picture of a
 * "multi_image" message that picture. A message without media does nothing.
 */
internal class OpenMediaClick(
    private val onOpenMedia: (MessageEntity, String) -> Unit,
    private val message: MessageEntity,
    private val url: String?,
) : () -> Unit {
    constructor(onOpenMedia: (MessageEntity, String) -> Unit, entry: GalleryEntry) : this(onOpenMedia, entry.message, entry.url)
    constructor(onOpenMedia: (MessageEntity, String) -> Unit, message: MessageEntity) : this(onOpenMedia, message, message.mediaUrl)

    override fun invoke() {
        onOpenMedia(message, url ?: return)
    }
}
