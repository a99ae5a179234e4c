/*
 * Renders the body of a playlist picker for one track: a tappable row per existing playlist, then
 * a text field for a new playlist name. Tapping a row sends the track's url, title, artist and
 * play time, plus that playlist's id and name, to viewModel.addMusicToPlaylist, then clears
 * showPlaylistDialog. The text field only writes newPlaylistName, and nothing in this composable
 * acts on the typed name.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.PlaylistResponse
import com.pellavio.app.ui.MainViewModel

@Composable
fun MusicMessagePlaylistContent(
    userPlaylists: State<List<PlaylistResponse>>,
    viewModel: MainViewModel,
    url: String,
    title: String,
    artist: String,
    playTimeSec: Int?,
    showPlaylistDialog: MutableState<Boolean>,
    accentColor: Color,
    newPlaylistName: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no playlists, both the heading and the list are skipped, so only the new-playlist
        // section shows.
        if (userPlaylists.value.isNotEmpty()) {
            Text("Vorhandene Playlists", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            userPlaylists.value.forEach { pl ->
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            viewModel.addMusicToPlaylist(url, title, artist, playTimeSec, pl.playlistId, pl.playlistName)
                            // The dialog closes on every tap, without waiting for the add to
                            // finish or succeed.
                            showPlaylistDialog.value = false
                        }
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.MusicNote, null, Modifier.size(18.dp), tint = accentColor)
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the name all remaining width, which keeps the track count
                    // pinned to the row's right edge.
                    Text(pl.playlistName, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(pl.trackCount.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // These 4dp add to the column's 6dp spacing and set the existing list apart from the
            // new-playlist section.
            Spacer(Modifier.height(4.dp))
        }
        Text("Neue Playlist", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // The field is controlled: each keystroke goes straight into newPlaylistName, so the
        // caller reads the current text from that state.
        OutlinedTextField(
            value = newPlaylistName.value,
            onValueChange = { newPlaylistName.value = it },
            Modifier.fillMaxWidth(),
            placeholder = { Text("Playlist-Name") },
            singleLine = true
        )
    }
}
