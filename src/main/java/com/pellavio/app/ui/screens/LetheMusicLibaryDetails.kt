/*
 * Shows one track's detail page. It fetches the library record for the link once, then merges it
 * with the route arguments and cached data to choose the title and artist. Playback state,
 * progress, cover, library entries and playlists come from collected view model flows. The page
 * reflects that state and forwards actions: play or pause, seek, favourite toggle, and adding to a
 * playlist through a dialog. The year, producer and lyrics blocks appear only once the fetch has
 * returned a body.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.data.network.MusicResponse
import com.pellavio.app.ui.MainViewModel

/**
 * Detailseite eines Titels (Link, Titel, Interpret aus der Route): Cover, Wiedergabe, Favorit,
 * Playlist und die Angaben der Bibliothek (Jahr, Produzent, Songtext), sofern der Server sie kennt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LetheMusicLibaryDetails(
    link: String,
    title: String?,
    artist: String?,
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    // Stays null until a request returns a body; every server-only field below is read through it.
    val info = remember { mutableStateOf<MusicResponse?>(null) }
    val showPlaylists = remember { mutableStateOf(false) }
    val currentUrl = viewModel.currentMusicUrl.collectAsState()
    val isPlaying = viewModel.musicIsPlaying.collectAsState()
    val progress = viewModel.musicProgress.collectAsState()
    val cover = viewModel.musicCoverBitmap.collectAsState()
    val byUrl = viewModel.userMusicByUrl.collectAsState()
    val playlists = viewModel.userPlaylists.collectAsState()

    // Keyed on the link, so a new link triggers a new fetch, and a blank link skips the request.
    // An exception, or a response without a body, leaves info null, and the page then runs on
    // route and cached values alone.
    LaunchedEffect(link) {
        if (link.isBlank()) return@LaunchedEffect
        info.value = try { viewModel.apiService.getMusicByUrl(link).body() } catch (_: Exception) { null }
    }

    // The title takes the first non-null of the server value, the route argument, the cached pair
    // and a fallback built from the link, so it always ends up as a string. The artist ends in an
    // empty string instead.
    val shownTitle = info.value?.songTitle ?: title ?: viewModel.getCachedTitleArtist(link)?.first ?: viewModel.musicFallbackTitle(link)
    val shownArtist = info.value?.artist ?: artist ?: viewModel.getCachedTitleArtist(link)?.second ?: ""
    // Progress, seeking and the pause icon apply only when the player's current URL equals this
    // link.
    val isCurrent = currentUrl.value == link
    // A link with no library entry counts as not a favourite.
    val favorite = byUrl.value[link]?.favorit == true

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Titel") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                actions = {
                    IconButton(onClick = { viewModel.toggleMusicFavorite(link, shownTitle, shownArtist, info.value?.duration) }) { TrackRowFavoriteIcon(favorite) }
                    IconButton(onClick = { showPlaylists.value = true }) { Icon(Icons.Default.PlaylistAdd, "Zu Playlist hinzufügen") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                Modifier.fillMaxWidth(0.8f).aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                val bmp = cover.value
                // The server cover URL wins. The player's bitmap is used only while this track is
                // the current one. Otherwise a note icon fills the box.
                when {
                    info.value?.coverUrl != null -> AsyncImage(viewModel.toAbsoluteUrl(info.value!!.coverUrl!!), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    isCurrent && bmp != null -> androidx.compose.foundation.Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    else -> Icon(Icons.Default.MusicNote, null, Modifier.size(96.dp), tint = MaterialTheme.colorScheme.primary)
                }
            }
            Text(shownTitle, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            if (shownArtist.isNotBlank()) Text(shownArtist, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // For any other track the slider shows 0 and is disabled. The callback also checks
            // isCurrent, so it never seeks the wrong track.
            Slider(value = if (isCurrent) progress.value else 0f, onValueChange = { if (isCurrent) viewModel.seekTo(it) }, enabled = isCurrent)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Passes this link both as the track to toggle and as a one-item queue.
                FilledIconButton(onClick = { viewModel.toggleMusicPlayback(link, listOf(link)) }, modifier = Modifier.size(64.dp)) {
                    Icon(if (isCurrent && isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, "Abspielen", Modifier.size(36.dp))
                }
            }
            // Blank year, producer or lyrics strings are treated as absent, so no empty labels
            // appear.
            info.value?.let { m ->
                if (m.isPreRelease) Text("Vorabveröffentlichung", color = MaterialTheme.colorScheme.primary)
                m.year?.takeIf { it.isNotBlank() }?.let { Text("Jahr: $it") }
                m.producer?.takeIf { it.isNotBlank() }?.let { Text("Produzent: $it") }
                m.lyrics?.takeIf { it.isNotBlank() }?.let {
                    Text("Songtext", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
                    Text(it, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }

    // The dialog sits outside the Scaffold. Picking a playlist adds the track with the title and
    // artist shown on the page, and a duration that is null until the fetch succeeds, then closes
    // the dialog. Dismissing closes it without changes.
    if (showPlaylists.value) {
        AddToPlaylistDialog(
            playlists = playlists.value,
            onPick = { id, name ->
                viewModel.addMusicToPlaylist(link, shownTitle, shownArtist, info.value?.duration, id, name)
                showPlaylists.value = false
            },
            onDismiss = { showPlaylists.value = false }
        )
    }
}
