/*
 * Draws one playlist row for a lazy list by index, showing icon, title and an optional artist.
 * Tapping the row removes the entry at that same index from the shared playlist state by assigning
 * a new list.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.ui.MainViewModel

class ListenTogetherItemContent(
    private val items: List<Any>,
    private val playlistState: MutableState<List<MainViewModel.ListenTogetherTrack>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items and the item must be a ListenTogetherTrack, otherwise
        // this line throws.
        val track = items[index] as MainViewModel.ListenTogetherTrack
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Tapping a row removes that track from the playlist
                .clickable {
                    // Copies the playlist so a new list object is assigned below; with three
                    // tracks and a tap at index 1, the state then holds the two remaining tracks.
                    val list = playlistState.value.toMutableList()
                    // An out-of-range index is ignored, so the tap leaves the state unchanged when
                    // the playlist has fewer entries than items.
                    if (index in list.indices) {
                        list.removeAt(index)
                        playlistState.value = list
                    }
                }
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.MusicNote, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            // The weight gives the text column all leftover width, which pushes the remove icon to
            // the end of the row.
            Column(Modifier.weight(1f)) {
                Text(text = track.title, style = MaterialTheme.typography.bodyMedium)
                // The artist line is left out when the artist is empty or whitespace only.
                if (track.artist.isNotBlank()) {
                    Text(track.artist, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Icon(Icons.Default.Remove, "Entfernen", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
