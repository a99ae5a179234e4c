/*
 * Lets an admin browse, search and delete tracks of the music library and jump to the add/edit
 * screen. A debounced effect on the search text calls refreshLibrary, which runs loadMusicLibrary
 * and writes the result, the loading flag or an error message into state objects owned by the
 * screen. The same state objects are handed to the clear-search and delete-confirm helpers, so
 * they act on the screen's own list and message. Deletion goes through a confirmation dialog
 * driven by trackToDelete. Each row is built by MusicLibraryTrackItem, whose edit and delete
 * buttons are passed in as callbacks.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.data.network.LetheMusicTrack
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadMusicLibrary
import kotlinx.coroutines.delay

/** Lädt die Bibliothek (gefiltert nach [query]) in [libraryTracks]; Fehler landen in [statusMessage]. */
internal fun refreshLibrary(
    viewModel: MainViewModel,
    isLoading: MutableState<Boolean>,
    libraryTracks: MutableState<List<LetheMusicTrack>>,
    statusMessage: MutableState<String?>,
    query: String?,
) {
    // Set before the request; the callback below is the only place that clears it again.
    isLoading.value = true
    // A null query becomes an empty string, so both the cleared search and the first load send "".
    viewModel.loadMusicLibrary(query.orEmpty()) { tracks, error ->
        isLoading.value = false
        // On failure the previous list is kept and only the message is set, with a fixed fallback
        // when no error text comes back.
        if (tracks != null) libraryTracks.value = tracks else statusMessage.value = error ?: "Bibliothek konnte nicht geladen werden"
    }
}

/** Admin-Verwaltung der Musikbibliothek: suchen, bearbeiten, löschen, neu hochladen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicLibraryManageScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onNavigateToAddEdit: (String?) -> Unit,
) {
    val searchQuery = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val libraryTracks = remember { mutableStateOf<List<LetheMusicTrack>>(emptyList()) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the delete confirmation for that track.
    val trackToDelete = remember { mutableStateOf<LetheMusicTrack?>(null) }

    // Suche mit kurzer Verzögerung, damit nicht jeder Tastendruck eine Anfrage auslöst.
    LaunchedEffect(searchQuery.value) {
        // LaunchedEffect restarts whenever the text changes, cancelling a pending delay. Typing
        // "a" then "b" quickly therefore sends only "ab", 400 ms after the last key. An empty
        // text, as on first display or after clearing, loads at once.
        if (searchQuery.value.isNotEmpty()) delay(400)
        // Blank input such as "   " counts as no query.
        refreshLibrary(viewModel, isLoading, libraryTracks, statusMessage, searchQuery.value.ifBlank { null })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Musikbibliothek") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                actions = { with(AddTrackButton(onNavigateToAddEdit)) { Content() } }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Titel oder Interpret suchen") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { ClearSearchButton(viewModel, searchQuery, isLoading, libraryTracks, statusMessage).Content() },
                singleLine = true
            )
            // The row receives the message state together with its text.
            statusMessage.value?.let { with(StatusMessageRow(it, statusMessage)) { Content() } }
            Box(Modifier.fillMaxSize()) {
                val list = libraryTracks.value
                // The spinner appears only while loading with an empty list. During a reload an
                // existing list stays visible.
                if (isLoading.value && list.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.Center))
                else if (list.isEmpty()) Text("Keine Titel gefunden", Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The list is composed in every case, so the spinner or empty text lies under it
                // in the same Box.
                LazyColumn(Modifier.fillMaxSize()) {
                    // Key and content-type lookups get the same list snapshot as the item count,
                    // so indices stay in range during this composition.
                    items(
                        list.size,
                        key = MusicLibraryItemKey({ it.id }, list),
                        contentType = MusicLibraryItemContentType({ "track" }, list),
                        itemContent = { MusicLibraryItemContent(list, onNavigateToAddEdit, trackToDelete)(this, it) }
                    )
                }
            }
        }
    }

    // Dismissing or cancelling clears the state, which removes the dialog.
    trackToDelete.value?.let { track ->
        AlertDialog(
            onDismissRequest = { trackToDelete.value = null },
            title = { Text("Titel löschen?") },
            text = { Text("„${track.title}“ von ${track.artist.ifBlank { "Unbekannt" }} wird aus der Bibliothek entfernt.") },
            confirmButton = { DeleteTrackConfirmButton(viewModel, track, trackToDelete, statusMessage, searchQuery, isLoading, libraryTracks)() },
            dismissButton = { TextButton(onClick = { trackToDelete.value = null }) { Text("Abbrechen") } }
        )
    }
}

/** Zeile eines Bibliothekstitels mit Cover, Dauer, Bearbeiten und Löschen. */
@Composable
internal fun MusicLibraryTrackItem(track: LetheMusicTrack, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Draws one library row; the caller decides what edit and delete do.
    ListItem(
        headlineContent = { Text(track.title.ifBlank { "Ohne Titel" }) },
        supportingContent = { Text(listOf(track.artist, track.durationFormatted).filter { it.isNotBlank() }.joinToString(" · ")) },
        leadingContent = {
            if (track.coverUrl != null) AsyncImage(track.coverUrl, null, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
            else Icon(Icons.Default.MusicNote, null, Modifier.size(48.dp))
        },
        trailingContent = {
            androidx.compose.foundation.layout.Row {
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Bearbeiten") }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Löschen", tint = MaterialTheme.colorScheme.error) }
            }
        }
    )
    // Drawn after every row, including the last.
    HorizontalDivider(thickness = 0.5.dp)
}
