package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Both fullscreen states are handed unchanged to every pinned item.
 */
@Composable
private fun PinnedItemsDialog(
    onDismiss: () -> Unit, pinnedMessages: List<MessageEntity>,
    viewModel: MainViewModel,
    onJump: (MessageEntity) -> Unit, onUnpin: (MessageEntity) -> Unit,
    fullscreenImageUrlDelegate: MutableState<String?>,
    fullscreenVideoUrlDelegate: MutableState<String?>
) {
    Scaffold(
        topBar = { pinnedItemsTopBar(onDismiss) }
    ) { padding ->
        if (pinnedMessages.isEmpty()) {
            // Scaffold's padding is applied here and on the list so content never sits under the
            // top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null content description marks the icon as decorative, since the text
                    // below already states the empty state.
                    Icon(Icons.Default.PushPin, null, Modifier.size(72.dp), Color.Gray.copy(alpha = 0.4f))
                    Spacer(Modifier.height(12.dp))
                    Text("Keine angepinnten Elemente", color = Color.Gray)
                }
            }
        } else {
            // LazyColumn lädt Items on-demand — nur sichtbare Items konsumieren RAM
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding)
            ) {
                // Keying by localId keeps each row's state tied to its message when one is
                // unpinned and the list shifts; Compose throws if two messages share a localId.
                items(pinnedMessages, key = { it.localId }) { message ->
                    pinnedMessageItem(
                        message,
                        viewModel,
                        onJump,
                        onUnpin,
                        fullscreenImageUrlDelegate,
                        fullscreenVideoUrlDelegate
                    )
                }
            }
        }
    }
}

// Quick Share for all media types
internal suspend fun quickShareMediaFile(url: String, mediaType: String?, context: android.content.Context): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            // Last path segment without the query, e.g. "/m/photo.JPG?x=1" gives "photo.JPG" and
            // ext "jpg".
            val filename = url.substringAfterLast('/').substringBefore('?')
            val ext = filename.substringAfterLast('.', "").lowercase()
            // A MIME type known for the file extension wins; mediaType is used only when there is
            // no extension or it is unknown.
            val mimeType = (if (ext.isNotEmpty()) {
                android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            } else null) ?: when (mediaType) {
                "image" -> "image/*"
                "sticker" -> "image/*"
                "video" -> "video/*"
                "audio", "audio_music" -> "audio/*"
                "pdf", "document", "file" -> "application/pdf"
                "gif" -> "image/gif"
                "multi_image" -> "image/*"
                else -> "application/octet-stream"
            }
            // A name without a dot gets an extension derived from the MIME type, and a blank name
            // gets a timestamp base.
            val finalFilename = if (filename.contains('.') && filename.isNotBlank()) filename else {
                val mimeType2 = mimeType
                val guessedExt = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType2)
                val base = if (filename.isBlank()) "media_${System.currentTimeMillis()}" else filename
                if (guessedExt != null) "$base.$guessedExt" else "$base.bin"
            }
            val dir = java.io.File(context.cacheDir, "quickshare")
            dir.mkdirs()
            // Files with the same name in the cache folder are overwritten.
            val file = java.io.File(dir, finalFilename)
            // Relative paths are resolved against the media server
            val fullUrl = if (url.startsWith("http")) url else "https://media-host.example$url"
            val conn = (java.net.URL(fullUrl).openConnection() as java.net.HttpURLConnection)
            conn.connectTimeout = 15000; conn.readTimeout = 30000
            conn.inputStream.use { inp -> file.outputStream().use { out -> inp.copyTo(out) } }
            conn.disconnect()
            // FileProvider throws if this authority or folder is not configured; the catch turns
            // that into false.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file)
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    setType(mimeType)
                    putExtra(android.content.Intent.EXTRA_STREAM, uri)
                    // Lets the receiving app read the content URI.
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(
                    android.content.Intent.createChooser(shareIntent, "Quick Share")
                )
            }
            true
        } catch (e: Exception) {
            Timber.e(e, "quickShareMediaFile failed"); false
        }
    }
}
