/*
 * Shows the user's own music in three tabs: saved tracks, favourites and playlists. A one-time
 * effect asks the view model to load the library. The collected map from URL to entry is sorted,
 * and favourites are derived from its favorit flags. The library and favourites tabs share
 * TrackList. The playlists tab shows one expandable playlist at a time and loads that playlist's
 * tracks when it opens. A pending add-to-playlist entry opens AddToPlaylistDialog, whose pick
 * passes either an existing playlist id or a new name to addMusicToPlaylist.
 */
package com.pellavio.app.ui.screens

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.PlaylistResponse
import com.pellavio.app.data.network.UserMusicResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.compareByCreatedAtDesc
import com.pellavio.app.ui.deleteMusicEntry
import com.pellavio.app.ui.loadUserMusicLibrary

/**
 * Eigene Musik: gespeicherte Titel, Favoriten und Playlists. Ein Tipp auf einen Titel öffnet die
 * Detailseite ([onOpenDetails] mit URL, Titel und Interpret).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyMusicLibraryScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onOpenDetails: (String, String?, String?) -> Unit,
) {
    val byUrl = viewModel.userMusicByUrl.collectAsState()
    val playlists = viewModel.userPlaylists.collectAsState()
    val playlistTracks = viewModel.playlistTracks.collectAsState()
    val tab = remember { mutableStateOf(MyMusicTab.LIBRARY) }
    val expandedPlaylist = remember { mutableStateOf<String?>(null) }
    val addToPlaylist = remember { mutableStateOf<UserMusicResponse?>(null) }

    // Keyed on Unit, so it runs once when the screen enters the composition, not on recomposition.
    LaunchedEffect(Unit) { viewModel.loadUserMusicLibrary() }

    // Recomputed on each recomposition from the current map values, ordered by
    // compareByCreatedAtDesc.
    val library = byUrl.value.values.sortedWith(compareByCreatedAtDesc())
    // A set of URLs, so the favourite check per row is a lookup rather than a list scan.
    val favoriteUrls = library.filter { it.favorit }.map { it.musicUrl }.toSet()
    // The Boolean argument is ignored; playing only opens the detail page with URL, title and
    // artist.
    val onPlay: (UserMusicResponse?, String, Boolean) -> Unit = { item, url, _ -> onOpenDetails(url, item?.musicTitle, item?.artist) }
    // A missing title is replaced by musicFallbackTitle and a missing artist by "".
    val onToggleFavorite: (UserMusicResponse) -> Unit = {
        viewModel.toggleMusicFavorite(it.musicUrl, it.musicTitle ?: viewModel.musicFallbackTitle(it.musicUrl), it.artist.orEmpty(), it.playTimeSec)
    }
    val onDelete: (UserMusicResponse) -> Unit = { viewModel.deleteMusicEntry(it) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Meine Musik") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The selected index comes from the enum ordinal, so the tab order follows the order
            // of MyMusicTab entries.
            TabRow(selectedTabIndex = tab.value.ordinal) {
                MyMusicTab.entries.forEach { t ->
                    Tab(selected = tab.value == t, onClick = { tab.value = t }, text = { Text(t.label) })
                }
            }
            when (tab.value) {
                MyMusicTab.LIBRARY, MyMusicTab.FAVORITES -> {
                    // Favourites are the library filtered by the favourite set, so they keep the
                    // same newest-first order.
                    val list = if (tab.value == MyMusicTab.FAVORITES) library.filter { it.musicUrl in favoriteUrls } else library
                    TrackList(list, favoriteUrls, onPlay, onToggleFavorite, { addToPlaylist.value = it }, onDelete,
                        if (tab.value == MyMusicTab.FAVORITES) "Noch keine Favoriten" else "Noch keine gespeicherte Musik")
                }
                MyMusicTab.PLAYLISTS -> {
                    // The hint sits above an empty list, which is still composed.
                    if (playlists.value.isEmpty()) EmptyHint("Noch keine Playlists")
                    LazyColumn(Modifier.fillMaxSize()) {
                        playlists.value.forEach { pl ->
                            item(key = "pl_" + pl.playlistId) {
                                val open = expandedPlaylist.value == pl.playlistId
                                ListItem(
                                    headlineContent = { Text(pl.playlistName) },
                                    supportingContent = { Text("${pl.trackCount} Titel") },
                                    leadingContent = { Icon(Icons.Default.QueueMusic, null) },
                                    trailingContent = { Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null) },
                                    modifier = Modifier.clickable {
                                        // Tapping the open playlist collapses it; tapping another
                                        // replaces the open one, so at most one is expanded.
                                        expandedPlaylist.value = if (open) null else pl.playlistId
                                        // Tracks are requested only when opening, not when
                                        // closing.
                                        if (!open) viewModel.loadPlaylistTracks(pl.playlistId)
                                    }
                                )
                            }
                            if (expandedPlaylist.value == pl.playlistId) {
                                // Until the tracks arrive there is no map entry, so the expanded
                                // playlist shows no rows yet rather than failing.
                                val tracks = playlistTracks.value[pl.playlistId].orEmpty()
                                items(
                                    tracks.size,
                                    key = TrackListKeyLookup({ "plt_" + it.id }, tracks),
                                    contentType = TrackListContentTypeLookup(TrackListNullKey, tracks),
                                    itemContent = { TrackListItemContent(tracks, favoriteUrls, onPlay, onToggleFavorite, { t -> addToPlaylist.value = t }, onDelete)(this, it) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    addToPlaylist.value?.let { entry ->
        AddToPlaylistDialog(
            playlists = playlists.value,
            onPick = { id, name ->
                viewModel.addMusicToPlaylist(entry.musicUrl, entry.musicTitle ?: viewModel.musicFallbackTitle(entry.musicUrl), entry.artist.orEmpty(), entry.playTimeSec, id, name)
                addToPlaylist.value = null
            },
            onDismiss = { addToPlaylist.value = null }
        )
    }
}

/**
 * Shows either the empty hint or a lazy list of the given entries.
 */
@Composable
private fun TrackList(
    list: List<UserMusicResponse>,
    favoriteUrls: Set<String>,
    onPlay: (UserMusicResponse?, String, Boolean) -> Unit,
    onToggleFavorite: (UserMusicResponse) -> Unit,
    onAddToPlaylist: (UserMusicResponse) -> Unit,
    onDelete: (UserMusicResponse) -> Unit,
    emptyText: String,
) {
    // The early return means no LazyColumn is composed for an empty list.
    if (list.isEmpty()) { EmptyHint(emptyText); return }
    LazyColumn(Modifier.fillMaxSize()) {
        items(
            list.size,
            key = TrackListKeyLookup({ it.id.ifBlank { it.musicUrl } }, list),
            contentType = TrackListContentTypeLookup(TrackListNullKey, list),
            itemContent = { TrackListItemContent(list, favoriteUrls, onPlay, onToggleFavorite, onAddToPlaylist, onDelete)(this, it) }
        )
    }
}

@Composable
private fun EmptyHint(text: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Zeile eines Titels: Tippen spielt, Herz schaltet Favorit, das Menü bietet Playlist und Löschen. */
@Composable
internal fun TrackRow(
    item: UserMusicResponse,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDelete: () -> Unit,
) {
    val menuOpen = remember { mutableStateOf(false) }
    // The whole row is clickable for play; the favourite and menu buttons inside take their own
    // clicks.
    Row(Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.MusicNote, null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Without a title, the part after the last slash is shown, e.g. ".../a/song.mp3" shows
            // "song.mp3".
            Text(item.musicTitle ?: item.musicUrl.substringAfterLast('/'), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank artist and non-local entries add nothing. Artist "X" on a local entry gives "X
            // · Nur auf diesem Gerät", and if both are missing the line is skipped.
            val sub = listOfNotNull(item.artist?.takeIf { it.isNotBlank() }, if (item.lokal) "Nur auf diesem Gerät" else null).joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        IconButton(onClick = onToggleFavorite) { TrackRowFavoriteIcon(isFavorite) }
        // The menu sits in a Box with its button, so it is placed next to that button.
        Box {
            IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Default.MoreVert, "Mehr") }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                TrackRowDropdownContent(menuOpen, onAddToPlaylist, onDelete)
            }
        }
    }
    HorizontalDivider(thickness = 0.5.dp)
}

/** Wahl einer bestehenden Playlist oder Name einer neuen; [onPick] bekommt (Id, null) bzw. (null, Name). */
@Composable
internal fun AddToPlaylistDialog(playlists: List<PlaylistResponse>, onPick: (String?, String?) -> Unit, onDismiss: () -> Unit) {
    val newName = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Zu Playlist hinzufügen") },
        text = {
            Column {
                // Tapping an existing playlist picks it immediately, without the confirm button.
                playlists.forEach { pl ->
                    Text(pl.playlistName, Modifier.fillMaxWidth().clickable { onPick(pl.playlistId, null) }.padding(vertical = 10.dp))
                }
                OutlinedTextField(newName.value, { newName.value = it }, label = { Text("Neue Playlist") }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onPick(null, newName.value.trim()) }, enabled = newName.value.isNotBlank()) { Text("Anlegen") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } }
    )
}
