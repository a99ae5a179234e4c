/*
 * Two dialogs for Listen Together in a chat. Both list the favourites from the collected user
 * music library, turned into session tracks by the shared mapper. The library dialog starts a
 * session right away with the tapped track, using all favourites as the playlist. The setup dialog
 * edits a local copy of the chat's saved playlist. It writes that copy back only on save, then
 * reloads it and closes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.data.network.UserMusicResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadSavedListenTogetherPlaylist
import com.pellavio.app.ui.loadUserMusicLibrary
import com.pellavio.app.ui.saveListenTogetherPlaylist
import kotlinx.coroutines.launch

/** A library entry as a Listen Together track; play_time_sec is the track's length. */
private fun UserMusicResponse.toListenTogetherTrack(viewModel: MainViewModel) = MainViewModel.ListenTogetherTrack(
    viewModel.toAbsoluteUrl(musicUrl), musicTitle?.ifBlank { null } ?: "Unbekannt", artist.orEmpty(), null, (playTimeSec ?: 0) * 1000L,
)

/**
 * Listen Together from the chat's menu: the favourites of the own music library; a tap starts the
 * session with that track, the favourites being the playlist.
 */
@Composable
internal fun ListenTogetherLibraryDialog(viewModel: MainViewModel, chatId: String, onDismiss: () -> Unit) {
    // Recomposes whenever the library flow emits, so the favourites list below follows the load as
    // it completes.
    val library by viewModel.userMusicByUrl.collectAsState()
    // Filters the map's values, so the list order follows the map's iteration order.
    val favorites = library.values.filter { it.favorit }
    // Loads the library once per dialog opening. Until that finishes, the list may be empty or
    // stale.
    LaunchedEffect(Unit) { viewModel.loadUserMusicLibrary() }
    // Maps the tapped track and all current favourites through the same mapper, so the tapped
    // favourite also appears in the session playlist.
    val onStart: (UserMusicResponse) -> Unit = { music ->
        viewModel.requestListenTogether(chatId, music.toListenTogetherTrack(viewModel), favorites.map { it.toListenTogetherTrack(viewModel) })
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Gemeinsam hören") },
        text = {
            if (favorites.isEmpty()) Text(stringResource(R.string.chat_playlist_no_tracks))
            else LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Builds the row content for index it from the favourites and the start callback,
                // and runs it in this item scope.
                items(favorites.size) { ListenTogetherLibraryItem(favorites, favorites, onStart)(this, it) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
    )
}

/**
 * The chat's saved Listen Together playlist: a tap on a track takes it out, a favourite of the own
 * library is added with its row; saving stores the playlist for the chat, which "Gemeinsam hören"
 * then resumes.
 */
@Composable
internal fun ListenTogetherSetupDialog(viewModel: MainViewModel, chatId: String, onDismiss: () -> Unit) {
    // Scope for the save coroutine. It lives as long as the dialog stays in composition.
    val scope = rememberCoroutineScope()
    val library by viewModel.userMusicByUrl.collectAsState()
    // A working copy only; changes here reach the view model only when the user saves.
    val playlistState = remember { mutableStateOf(emptyList<MainViewModel.ListenTogetherTrack>()) }
    val playlist = playlistState.value
    LaunchedEffect(Unit) {
        viewModel.loadSavedListenTogetherPlaylist(chatId)
        // Copies the saved playlist only when it belongs to this chat. Otherwise the copy stays
        // empty, and the title switches to the new-playlist text.
        if (viewModel._savedListenTogetherChatId.value == chatId) playlistState.value = viewModel.savedListenTogetherPlaylist.value
        viewModel.loadUserMusicLibrary()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (playlist.isEmpty()) R.string.chat_playlist_new_title else R.string.chat_playlist_setup)) },
        text = {
            Column {
                if (playlist.isEmpty()) Text(stringResource(R.string.chat_playlist_empty_title))
                else LazyColumn(Modifier.heightIn(max = 200.dp)) {
                    // Keys combine the index and the URL, so the same URL added twice still gets
                    // distinct keys, such as "0:u" and "2:u".
                    items(playlist.size, key = SetupItemKey({ i, t -> "$i:${t.url}" }, playlist), contentType = SetupItemContentType(playlist)) {
                        ListenTogetherItemContent(playlist, playlistState)(this, it)
                    }
                }
                // Separates the working playlist above from the favourites that can be added
                // below.
                HorizontalDivider()
                LazyColumn(Modifier.heightIn(max = 200.dp)) {
                    // Favourites are re-filtered and re-mapped on every recomposition. Each row's
                    // click is bound to its track and the working state.
                    items(library.values.filter { it.favorit }.map { it.toListenTogetherTrack(viewModel) }) { track ->
                        ListItem(
                            headlineContent = { Text(track.title) },
                            supportingContent = { if (track.artist.isNotBlank()) Text(track.artist) },
                            trailingContent = { Icon(Icons.Default.Add, "Hinzufügen") },
                            modifier = Modifier.clickable(onClick = AddTrackAction(track, playlistState)),
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // Saves the playlist as of the latest recomposition, then reloads it so the
                    // view model's saved copy matches, and only then closes. If saving throws, the
                    // dialog stays open.
                    viewModel.saveListenTogetherPlaylist(playlist, chatId)
                    viewModel.loadSavedListenTogetherPlaylist(chatId)
                    onDismiss()
                }
            }) { Text("Speichern") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}
