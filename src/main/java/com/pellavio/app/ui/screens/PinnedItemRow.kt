package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * One pinned message: its preview and pin time. A tap opens a picture or video full screen and
 * jumps to any other message; the location button jumps, the pin button unpins.
 */
@Composable
internal fun PinnedItemRow(
    message: MessageEntity,
    model: MainViewModel,
    onTapJump: () -> Unit,
    onUnpin: () -> Unit,
    onOpenImageFullscreen: (String) -> Unit,
    onOpenVideoFullscreen: (String) -> Unit,
) {
    val url = message.mediaUrl
    Row(
        Modifier.fillMaxWidth().clickable {
            when {
                message.mediaType == "image" && url != null -> onOpenImageFullscreen(url)
                message.mediaType == "video" && url != null -> onOpenVideoFullscreen(url)
                else -> onTapJump()
            }
        }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (message.mediaType == "image" && url != null) {
            AsyncImage(model.toAbsoluteUrl(url), null, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(lastMessagePreview(message).ifBlank { "Nachricht" }, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                contactlistTimeLabel(message.pinnedAt ?: message.timestamp).let { if (it.isEmpty()) "" else "Angepinnt: $it" },
                fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        IconButton(onClick = onTapJump) { Icon(Icons.Default.LocationOn, "Im Chat zeigen") }
        PinnedItemRowUnpinButton(onUnpin)
    }
}
