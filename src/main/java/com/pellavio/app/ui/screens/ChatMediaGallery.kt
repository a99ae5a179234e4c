package com.pellavio.app.ui.screens

import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import coil.compose.rememberAsyncImagePainter
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import org.json.JSONArray

/**
 * One tile of a media gallery: a message and one of its pictures. A "multi_image" message gives
 * one entry per picture, so [entryKey] joins the message and the picture's place in it.
 */
data class GalleryEntry(
    val message: MessageEntity,
    val url: String,
    val entryKey: String,
)

/** The picture URLs of a "multi_image" message's mediaUrl (a JSON array); a single URL otherwise. */
internal fun parseMultiImageUrls(mediaUrl: String): List<String> {
    if (!mediaUrl.trimStart().startsWith("[")) return listOf(mediaUrl)
    return try {
        val arr = JSONArray(mediaUrl)
        List(arr.length()) { arr.getString(it) }
    } catch (_: Exception) {
        emptyList()
    }
}

/** Gallery tiles of [items] in their order; messages without media are left out. */
internal fun buildGalleryEntries(items: List<MessageEntity>): List<GalleryEntry> = items.flatMap { msg ->
    val raw = msg.mediaUrl?.takeIf { it.isNotBlank() } ?: return@flatMap emptyList()
    val id = msg.messageId ?: "l${msg.localId}"
    if (msg.mediaType == "multi_image") parseMultiImageUrls(raw).mapIndexed { i, url -> GalleryEntry(msg, url, "$id#$i") }
    else listOf(GalleryEntry(msg, raw, id))
}

/** Still picture of a video (loaded once by the view model), cropped to the given size. */
@Composable
internal fun VideoThumbnailImage(videoUrl: String, viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val thumbsState = viewModel.videoThumbnailMap.collectAsState()
    val thumbs by thumbsState
    LaunchedEffect(videoUrl) { loadMissingVideoThumbnail(videoUrl, isFailed = false, canLoad = true, viewModel, thumbsState) }
    Box(modifier.background(Color.Black)) {
        thumbs[videoUrl]?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** Grid cell of the chat's media gallery; a tap chooses the entry for the full-screen view. */
@Composable
internal fun LazyGridItemScope.GalleryGridItem(
    entries: List<GalleryEntry>,
    idx: Int,
    mediaActionMessage: MutableState<MessageEntity?>,
    mediaActionUrl: MutableState<String?>,
    viewModel: MainViewModel,
) {
    MediaGridItemContent(entries, mediaActionMessage, mediaActionUrl, viewModel).invoke(this, idx)
}

/** A gallery tile that opens its picture or video full screen. */
@Composable
internal fun GalleryItem(
    entry: GalleryEntry,
    viewModel: MainViewModel,
    onOpenFullscreen: (MessageEntity, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val isVideo = entry.message.mediaType == "video" || entry.message.mediaType == "circle_video"
    Box(
        modifier.clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable { onOpenFullscreen(entry.message, entry.url) },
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

/** List row of a gallery tab that is not a grid: icon by type, file name and date. */
@Composable
internal fun MediaGalleryItem(msg: MessageEntity, viewModel: MainViewModel) {
    val icon = when (msg.mediaType) {
        "audio", "audio_e2ee" -> Icons.Default.Mic
        "audio_music" -> Icons.Default.MusicNote
        "code" -> Icons.Default.Code
        else -> Icons.Default.Description
    }
    val name = if (msg.mediaType == "audio" || msg.mediaType == "audio_e2ee") "Sprachnachricht" else messageFileName(msg)
    val date = remember(msg.timestamp) {
        java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.GERMAN).format(java.util.Date(msg.timestamp))
    }
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.background(Color(0xFF0288D1), CircleShape).padding(12.dp)) { Icon(icon, null, tint = Color.White) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(date, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 11.sp)
        }
        // A file still uploading shows no further action.
        if (msg.mediaUrl != null && viewModel.uploadedMediaUrls.contains(msg.mediaUrl)) Text("…", fontSize = 12.sp)
    }
}

/** A clickable list row of a gallery tab, with an inset divider below. */
@Composable
internal fun MediaListItem(message: MessageEntity, viewModel: MainViewModel, onClick: () -> Unit) {
    Box(Modifier.clickable(onClick = onClick)) { MediaGalleryItem(message, viewModel) }
    HorizontalDivider(Modifier.padding(start = 80.dp))
}

/**
 * Holds the audio focus for a player while [active]: other apps fall silent for the moment, and a
 * lost focus pauses the player. It is given back when the player leaves.
 */
@Composable
internal fun TransientMediaFocus(player: Player, active: Boolean) {
    val context = LocalContext.current
    DisposableEffect(player, active) {
        val audioManager = context.getSystemService(AudioManager::class.java)
        val request = if (active && audioManager != null) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setOnAudioFocusChangeListener { change ->
                    if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) player.pause()
                }
                .build()
                .also { audioManager.requestAudioFocus(it) }
        } else null
        onDispose { request?.let { audioManager?.abandonAudioFocusRequest(it) } }
    }
}
