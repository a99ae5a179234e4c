/*
 * Shows a form that either uploads a picked audio file with its details or edits the details of an
 * existing track, depending on whether trackId is null. In edit mode a one-shot effect first finds
 * the track in the library, then loads its detail record by audio URL into the field states, and
 * the save button stays disabled until that succeeds. Saving reads every field state and clamps
 * the preview offset. It then passes them to updateMusicTrack, or inside a coroutine to
 * uploadMusicFileBlock. Both report back through one shared onResult callback, which either goes
 * back or shows the error.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.MusicResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.updateMusicTrack
import com.pellavio.app.ui.uploadMusicFileBlock
import kotlinx.coroutines.launch

/**
 * Neuen Titel hochladen ([trackId] null) oder die Angaben eines Titels bearbeiten. Beim Bearbeiten
 * werden die bisherigen Angaben aus der Bibliothek und über die Audio-URL geladen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicAddEditScreen(trackId: String?, viewModel: MainViewModel, onBack: () -> Unit) {
    // Used only to run the upload. Compose cancels this scope, and so a running upload coroutine,
    // when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    val isEdit = trackId != null
    val fileUri = remember { mutableStateOf<Uri?>(null) }
    val artist = remember { mutableStateOf("") }
    val songTitle = remember { mutableStateOf("") }
    val year = remember { mutableStateOf("") }
    val lyrics = remember { mutableStateOf("") }
    val producer = remember { mutableStateOf("") }
    val previewOffset = remember { mutableStateOf("0") }
    val isPreRelease = remember { mutableStateOf(false) }
    // Starts true in edit mode, so the button shows a spinner and stays disabled while the
    // existing details load.
    val busy = remember { mutableStateOf(isEdit) }
    // Gates the save button. A new upload needs nothing loaded, so it starts true. An edit only
    // becomes saveable once the detail record has been applied.
    val loaded = remember { mutableStateOf(!isEdit) }
    val error = remember { mutableStateOf<String?>(null) }
    // GetContent returns null when the user backs out of the picker; that case keeps any file
    // picked earlier.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) fileUri.value = uri }

    // Keyed on trackId, so the load runs once per id and restarts if a different id is passed in.
    LaunchedEffect(trackId) {
        if (trackId == null) return@LaunchedEffect
        try {
            // Fetches the whole library with a null query and scans it for the id, so a track
            // missing from that response counts as not found.
            val track = viewModel.apiService.getLetheLibrary(null).body()?.firstOrNull { it.id == trackId }
            // Returning here still runs the finally block, which clears busy. Because loaded stays
            // false, the user sees the error and cannot save.
            if (track == null) { error.value = "Titel nicht gefunden"; return@LaunchedEffect }
            // Library values are filled in first so that title and artist are shown even if the
            // detail request below returns no body.
            artist.value = track.artist
            songTitle.value = track.title
            // Only a non-null detail body sets loaded. With an empty body the fields keep the
            // library values and saving stays disabled.
            viewModel.apiService.getMusicByUrl(track.audioUrl).body()?.let { m ->
                artist.value = m.artist ?: artist.value
                songTitle.value = m.songTitle ?: songTitle.value
                year.value = m.year.orEmpty()
                lyrics.value = m.lyrics.orEmpty()
                producer.value = m.producer.orEmpty()
                // Stored as text for the digit-only field, e.g. 30 becomes "30".
                previewOffset.value = m.previewOffsetSec.toString()
                isPreRelease.value = m.isPreRelease
                loaded.value = true
            }
        } catch (e: Exception) {
            // A failure with no message falls back to the fixed German text.
            error.value = e.message ?: "Laden fehlgeschlagen"
        } finally {
            // Runs on every exit path, including the early returns inside try and a thrown
            // exception.
            busy.value = false
        }
    }

    // Shared by edit and upload. It goes back unless the result is null and an error text came
    // with it. For example, (null, null) still navigates back, while (null, "timeout") stays and
    // shows "timeout".
    val onResult: (MusicResponse?, String?) -> Unit = { res, err ->
        busy.value = false
        if (res != null || err == null) onBack() else error.value = err
    }
    // Clears any previous error first, so only the outcome of this attempt is shown.
    val save: () -> Unit = {
        error.value = null
        val offset = previewOffset.value.toIntOrNull()?.coerceAtLeast(0) ?: 0
        if (trackId != null) {
            // Set before the call so the button is disabled at once, before a second tap can start
            // a duplicate request.
            busy.value = true
            // In edit mode no file is involved; only the metadata and the track id are sent.
            viewModel.updateMusicTrack(artist.value, songTitle.value, year.value, lyrics.value, producer.value, offset, isPreRelease.value, trackId, onResult)
        } else {
            // Read once so the null check and the later use see the same value.
            val uri = fileUri.value
            // Busy is not set on this path, so the user can pick a file and tap again.
            if (uri == null) error.value = "Bitte zuerst eine Audiodatei wählen"
            else {
                busy.value = true
                // The upload call runs inside a coroutine, unlike the edit call above, which is
                // called directly.
                scope.launch {
                    viewModel.uploadMusicFileBlock(uri, onResult, artist.value, songTitle.value, year.value, lyrics.value, producer.value, offset, isPreRelease.value)
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEdit) "Titel bearbeiten" else "Titel hinzufügen") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The audio file can only be chosen when adding. Editing changes metadata only.
            if (!isEdit) {
                OutlinedButton(onClick = { picker.launch("audio/*") }, modifier = Modifier.fillMaxWidth()) {
                    // Shows the URI's last path segment, which for content URIs need not be the
                    // real file name.
                    Text(fileUri.value?.lastPathSegment?.let { "Datei: $it" } ?: "Audiodatei wählen")
                }
            }
            OutlinedTextField(songTitle.value, { songTitle.value = it }, Modifier.fillMaxWidth(), label = { Text("Titel") }, singleLine = true)
            OutlinedTextField(artist.value, { artist.value = it }, Modifier.fillMaxWidth(), label = { Text("Interpret") }, singleLine = true)
            // The numeric keyboard is only a hint. Unlike the offset field, the year text is not
            // filtered.
            OutlinedTextField(year.value, { year.value = it }, Modifier.fillMaxWidth(), label = { Text("Jahr") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(producer.value, { producer.value = it }, Modifier.fillMaxWidth(), label = { Text("Produzent") }, singleLine = true)
            // Non-digits are stripped on every change, so a pasted "1:30" becomes "130". That
            // keeps save's toIntOrNull from seeing a sign or a separator.
            OutlinedTextField(previewOffset.value, { v -> previewOffset.value = v.filter { it.isDigit() } }, Modifier.fillMaxWidth(),
                label = { Text("Vorschau ab Sekunde") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(lyrics.value, { lyrics.value = it }, Modifier.fillMaxWidth(), label = { Text("Songtext") }, minLines = 4)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Vorabveröffentlichung", Modifier.weight(1f))
                Switch(checked = isPreRelease.value, onCheckedChange = { isPreRelease.value = it })
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Both conditions must hold: nothing in flight and, in edit mode, the details loaded.
            Button(onClick = save, enabled = !busy.value && loaded.value, modifier = Modifier.fillMaxWidth()) {
                if (busy.value) CircularProgressIndicator(strokeWidth = 2.dp) else Text(if (isEdit) "Speichern" else "Hochladen")
            }
        }
    }
}
