/*
 * Renders a chat message that carries a music track and ties it to the player state shared in
 * MainViewModel and to the cast manager. Every flow is collected here, but the shared values are
 * used only when the player's current URL equals this message's URL. Otherwise the card falls back
 * to the message's own title and artist, with zero progress and no cover. The assembled values go
 * into MusicMessagePlayerContent, which draws the card. Two local flags open the add-to-playlist
 * dialog and the media player install dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pellavio.app.MediaPlayerInstallDialog
import com.pellavio.app.data.local.WaveformData
import com.pellavio.app.ui.MainViewModel

/**
 * Player einer Musik-Nachricht im Chat. Gespielt wird über den gemeinsamen Musik-Player des
 * ViewModels (mit Benachrichtigung und der Warteschlange aller Musik-Nachrichten des Chats); die
 * Anzeige folgt ihm nur, solange diese Nachricht die aktuelle ist. Beim Streamen auf ein
 * Cast-Gerät steuern die Tasten das Gerät.
 */
@Composable
fun MusicMessagePlayer(
    viewModel: MainViewModel,
    musicUrl: String,
    title: String,
    artist: String,
    sentAt: String,
    prevMusicUrl: String?,
    nextMusicUrl: String?,
    allChatMusicUrls: List<String>,
    isSelectionMode: Boolean,
    onDetach: () -> Unit,
) {
    val context = LocalContext.current
    val cast = viewModel.castDiscoveryManager
    // Cast play and availability stay as State objects and are passed on unread, unlike the other
    // flows, which are read through delegates.
    val castIsPlaying = cast.castIsPlaying.collectAsState()
    val castAvailable = cast.castAvailable.collectAsState()
    val isCasting by cast.isCasting.collectAsState()
    val castUrl by cast.castCurrentUrl.collectAsState()
    val currentUrl by viewModel.currentMusicUrl.collectAsState()
    val playing by viewModel.musicIsPlaying.collectAsState()
    val prepared by viewModel.musicIsPrepared.collectAsState()
    val progress by viewModel.musicProgress.collectAsState()
    val currentMs by viewModel.musicCurrentMs.collectAsState()
    val totalMs by viewModel.musicTotalMs.collectAsState()
    val playerTitle by viewModel.musicTitle.collectAsState()
    val playerArtist by viewModel.musicArtist.collectAsState()
    val cover by viewModel.musicCoverBitmap.collectAsState()
    val userMusic by viewModel.userMusicByUrl.collectAsState()
    val playlists = viewModel.userPlaylists.collectAsState()
    // Keyed on musicUrl, so when the row is reused for another track the old waveform is dropped
    // before the new one loads.
    val waveform = remember(musicUrl) { mutableStateOf<WaveformData?>(null) }
    val showInstallDialog = remember { mutableStateOf(false) }
    val showPlaylistDialog = remember { mutableStateOf(false) }
    val newPlaylistName = remember { mutableStateOf("") }
    // The waveform is loaded from the absolute form of the URL, while the state comparisons below
    // use the URL as stored in the message.
    LaunchedEffect(musicUrl) { loadWaveform(viewModel.toAbsoluteUrl(musicUrl), waveform) }

    // Only the message whose track the shared player (or the cast device) holds shows its state.
    val isActive = currentUrl == musicUrl
    // The cast device reports its URL in cast form, so the message URL is converted with toCastUrl
    // before comparing.
    val isActivelyCasting = isCasting && castUrl == viewModel.toCastUrl(musicUrl)
    // Player metadata is used only once the active track is prepared and has a non-blank value;
    // otherwise the text from the message is shown.
    val shownTitle = if (isActive && prepared && playerTitle.isNotBlank()) playerTitle else title
    val shownArtist = if (isActive && prepared && playerArtist.isNotBlank()) playerArtist else artist
    // For an inactive message, times, progress and cover are forced to zero or null, so a
    // different track's position never shows on this card.
    val content = MusicMessagePlayerContent(
        isActivelyCasting = isActivelyCasting,
        castIsPlaying = castIsPlaying,
        castAvailable = castAvailable,
        waveformData = waveform,
        isPlaying = isActive && playing,
        isActive = isActive,
        currentMs = if (isActive) currentMs else 0L,
        effectiveCurrentMs = if (isActive) currentMs else 0L,
        effectiveTotalMs = if (isActive) totalMs else 0L,
        isPrepared = isActive && prepared,
        effectiveProgress = if (isActive) progress else 0f,
        viewModel = viewModel,
        context = context,
        musicUrl = musicUrl,
        title = shownTitle,
        artist = shownArtist,
        sentAt = sentAt,
        coverBitmap = if (isActive) cover else null,
        accentColor = Color(0xFF7C4DFF),
        pinkColor = Color(0xFFFF4081),
        isFavorite = userMusic[musicUrl]?.favorit == true,
        prevMusicUrl = prevMusicUrl,
        nextMusicUrl = nextMusicUrl,
        allChatMusicUrls = allChatMusicUrls,
        isSelectionMode = isSelectionMode,
        showMediaPlayerInstallDialog = showInstallDialog,
        showPlaylistDialog = showPlaylistDialog,
        onDetach = onDetach,
    )
    // The card's texts and icons are white: it keeps its own dark ground in a light bubble too.
    Column(Modifier.widthIn(min = 260.dp).background(Color(0xFF1A1A2E), RoundedCornerShape(12.dp))) { with(content) { MusicMessagePlayerContent() } }

    if (showPlaylistDialog.value) {
        // Whole seconds of the active track, e.g. 185400 ms gives 185. It is null when this
        // message is not active or the length is not yet known.
        val playTimeSec = (totalMs / 1000L).toInt().takeIf { isActive && it > 0 }
        AlertDialog(
            onDismissRequest = { showPlaylistDialog.value = false },
            title = { Text("Zu Playlist hinzufügen") },
            text = {
                MusicMessagePlaylistContent(
                    playlists, viewModel, musicUrl, shownTitle, shownArtist, playTimeSec, showPlaylistDialog, Color(0xFF7C4DFF), newPlaylistName
                )
            },
            confirmButton = {
                MusicMessagePlayerAddToPlaylistButton(viewModel, musicUrl, shownTitle, shownArtist, playTimeSec, newPlaylistName, showPlaylistDialog).Content()
            },
            dismissButton = { MusicMessagePlayerCancelButton(showPlaylistDialog).Content() },
        )
    }
    // The dialog closes itself through the callback by resetting the flag.
    if (showInstallDialog.value) MediaPlayerInstallDialog { showInstallDialog.value = false }
}
