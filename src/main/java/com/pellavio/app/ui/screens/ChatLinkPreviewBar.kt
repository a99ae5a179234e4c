package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.fetchLinkPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The first web or app link in [text]; trailing punctuation belongs to the sentence. */
internal fun firstLink(text: String): String? =
    Regex("""(?:https?|lethe)://\S+""").find(text)?.value?.trimEnd('.', ',', ')', '!', '?')

/**
 * Preview of the first link in the composer's [text]: fetched after a short pause in typing, gone
 * with the link, when the message is sent (the field empties) or when the user closes it.
 */
@Composable
internal fun ChatLinkPreviewBar(viewModel: MainViewModel, text: String) {
    val url = remember(text) { firstLink(text) }
    val dismissed = remember { mutableStateOf<String?>(null) }
    val playing = remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        viewModel.clearLinkPreview()
        if (url != null && url != dismissed.value) {
            delay(600)
            // The page is read with a blocking call.
            withContext(Dispatchers.IO) { viewModel.fetchLinkPreview(url) }
        }
    }
    DisposableEffect(viewModel) { onDispose { viewModel.clearLinkPreview() } }
    val preview by viewModel.linkPreview.collectAsState()
    val loading by viewModel.linkPreviewLoading.collectAsState()
    if (url == null || url == dismissed.value) return
    val shown = preview?.takeIf { it.url == url }
    if (shown == null) {
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        return
    }
    Surface(tonalElevation = 3.dp) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            (shown.previewImageUrl ?: shown.thumbnailUrl)?.let { image ->
                AsyncImage(model = image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)))
                Spacer(Modifier.width(8.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(shown.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                shown.description?.let { Text(it, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                Text(shown.domain ?: url, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            // A video link that can be embedded plays in the embed player.
            val embedType = shown.embedType
            if (embedType != null) {
                IconButton(onClick = { playing.value = true }) { Icon(Icons.Default.PlayArrow, "Video abspielen") }
                if (playing.value) EmbedPlayerDialog(shown.embedVideoId ?: url, embedType, url) { playing.value = false }
            }
            IconButton(onClick = { dismissed.value = url; viewModel.clearLinkPreview() }) {
                Icon(Icons.Default.Close, stringResource(R.string.generic_close_button_text))
            }
        }
    }
}
