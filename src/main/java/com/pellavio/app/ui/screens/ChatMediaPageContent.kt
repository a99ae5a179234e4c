/*
 * Draws the content of one page in a tabbed media pager, chosen by the page index and the tab
 * titles passed to the constructor. The index selects a tab title, and the title selects a list of
 * messages from the grouped map. The two gallery titles get a three-column grid whose cells are
 * drawn by GalleryGridItem. Every other title gets a vertical list of rows; the "Audios" tab also
 * gets a button that queues its music files with the system DownloadManager. The caller owns the
 * two MutableState holders, and rows and cells report taps by writing into them.
 */
package com.pellavio.app.ui.screens

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Inhalt eines Tabs im Media-Pager: Galerie-Raster für "Fotos & Videos" und
 * "Sticker/GIFs", sonst eine Liste mit Sammel-Download für Audios.
 */
internal class ChatMediaPageContent(
    private val tabs: List<String>,
    private val groupedMedia: Map<String, List<MessageEntity>>,
    private val viewModel: MainViewModel,
    private val mediaActionMessage: MutableState<MessageEntity?>,
    private val mediaActionUrl: MutableState<String?>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // A page index outside the tab list draws nothing, so a pager with more pages than titles
        // shows blank pages rather than crashing.
        val currentTab = tabs.getOrNull(page) ?: return
        // A tab with no group in the map is treated as an empty list, so it still renders an empty
        // grid or list.
        val items = groupedMedia[currentTab] ?: emptyList()
        // The layout is chosen by exact comparison with the tab title, so a renamed title falls
        // through to the list layout.
        if (currentTab == "Fotos & Videos" || currentTab == "Sticker/GIFs") {
            // Compose compares remember keys by equality, so the entries are rebuilt only when the
            // tab's message list changes, not on every recomposition.
            val gridEntries = remember(items) { buildGalleryEntries(items) }
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Lazy grids require unique keys, so two entries with the same entryKey would make
                // the grid throw.
                items(
                    count = gridEntries.size,
                    key = { i -> gridEntries[i].entryKey },
                ) { idx ->
                    GalleryGridItem(
                        entries = gridEntries,
                        idx = idx,
                        mediaActionMessage = mediaActionMessage,
                        mediaActionUrl = mediaActionUrl,
                        viewModel = viewModel,
                    )
                }
            }
        } else {
            // Only the "Audios" tab offers bulk download, and only for messages whose mediaType is
            // "audio_music". The list below still shows every item of the tab, including those
            // that are not downloadable.
            val audioItems = if (currentTab == "Audios") items.filter { it.mediaType == "audio_music" } else emptyList<MessageEntity>()
            // The remember call has no key, so the flag keeps its value across recompositions on
            // this page even if the audio list changes.
            val isAudioDownloaded = remember { mutableStateOf(false) }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The download row and its divider are omitted entirely when no item qualifies, so
                // other tabs show only the list.
                if (audioItems.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(
                            onClick = {
                                val dlManager = context.getSystemService(DownloadManager::class.java)
                                audioItems.forEach { msg ->
                                    val url = msg.mediaUrl ?: return@forEach
                                    // The file name is the last path segment of the URL, for
                                    // example ".../files/song.ogg" gives "song.ogg". A URL ending
                                    // in "/" falls back to "musik_<timestamp>.mp3".
                                    val rawFileName = url.substringAfterLast("/").ifBlank { "musik_${msg.timestamp}.mp3" }
                                    // An extension is appended only when the name has no dot, so
                                    // "track" is saved as "track.mp3", while "song.ogg" is kept as
                                    // is. The notification title uses the name without the added
                                    // extension.
                                    val ext = if ("." !in rawFileName) ".mp3" else ""
                                    // The DownloadManager.Request constructor rejects URIs that
                                    // are not http or https with IllegalArgumentException, so such
                                    // an item is skipped and the other items still download.
                                    val req = (try { DownloadManager.Request(Uri.parse(url)) } catch (e: IllegalArgumentException) { return@forEach })
                                        .setTitle(rawFileName)
                                        .setDescription("Lethe-Musik-Download")
                                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                        .setDestinationInExternalPublicDir(
                                            Environment.DIRECTORY_MUSIC,
                                            "Lethe/$rawFileName$ext",
                                        )
                                        .setAllowedOverMetered(true)
                                    // getSystemService can return null, in which case the safe
                                    // call skips the enqueue without an error.
                                    dlManager?.enqueue(req)
                                }
                                isAudioDownloaded.value = true
                            },
                        ) {
                            // Once the button has been pressed, the label shows a check and the
                            // song count instead of the start label. Both branches use the same
                            // icon.
                            if (isAudioDownloaded.value) {
                                Icon(
                                    Icons.Default.Download,
                                    contentDescription = "download check",
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.fillMaxWidth(0.02f),
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    "✓ (${audioItems.size} Song(s))",
                                    fontSize = 13.sp,
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            } else {
                                Icon(
                                    Icons.Default.Download,
                                    contentDescription = "download start",
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.fillMaxWidth(0.02f),
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    "Alles downloaden (${audioItems.size})",
                                    fontSize = 13.sp,
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    // The divider belongs to the download row and appears only together with it.
                    HorizontalDivider()
                }
                // weight(1f) lets the list fill the height left under the optional download row,
                // so it scrolls instead of pushing past the screen.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                ) {
                    // Rows are keyed by localId, which must be unique within the tab, or the lazy
                    // list throws.
                    items(
                        count = items.size,
                        key = { i -> items[i].localId },
                    ) { idx ->
                        val msg = items[idx]
                        // A row counts as pending while its media URL is in the view model's
                        // uploadedMediaUrls. That state drives the spinner at the row's end.
                        val isPending = viewModel.uploadedMediaUrls.contains(msg.mediaUrl)
                        // The click is applied before background and padding, so the whole padded
                        // row is the tap target. A tap only stores the message in the shared
                        // state.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { mediaActionMessage.value = msg }
                                .background(MaterialTheme.colorScheme.surface)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The colored circle behind the music note gives each row a fixed
                            // leading icon, whatever the media type.
                            Box(
                                modifier = Modifier
                                    .background(Color(0xFF0288D1), CircleShape)
                                    .padding(12.dp),
                            ) {
                                Icon(Icons.Default.MusicNote, contentDescription = null, tint = Color.White)
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                // A message without a URL shows the fallback name "Sounddatei", as
                                // does a URL ending in "/".
                                val fixedUrl = msg.mediaUrl ?: ""
                                val defaultFileName = fixedUrl.substringAfterLast("/").ifBlank { "Sounddatei" }
                                Text(
                                    text = defaultFileName,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 14.sp,
                                    maxLines = 1,
                                    modifier = Modifier.fillMaxWidth(0.8f),
                                )
                                // The timestamp is read as epoch milliseconds and formatted in the
                                // device's time zone. For example, 0 on a UTC device shows
                                // "01.01.1970 00:00".
                                val dateFormat = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(java.time.ZoneId.systemDefault())
                                Text(
                                    text = dateFormat.format(java.time.Instant.ofEpochMilli(msg.timestamp)),
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                    fontSize = 11.sp,
                                )
                            }
                            // The spinner is sized as a fraction of the available space, so its
                            // size follows the row rather than a fixed dp value.
                            if (isPending) {
                                CircularProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(0.04f).fillMaxHeight(0.04f),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
