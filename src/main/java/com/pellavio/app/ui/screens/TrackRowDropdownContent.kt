/*
 * Fills a dropdown column with two actions, adding the track to a playlist or deleting it on this
 * device, and each action closes the menu before running its callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.TrackRowDropdownContent(
    menuOpen: MutableState<Boolean>,
    onAddToPlaylist: () -> Unit,
    onDelete: () -> Unit,
) {
    // Setting the caller's menuOpen state to false closes the menu first, then the add-to-playlist
    // callback runs.
    DropdownMenuItem(
        text = { Text("Zu Playlist hinzufügen") },
        onClick = { menuOpen.value = false; onAddToPlaylist() },
        leadingIcon = { Icon(Icons.Default.PlaylistAdd, null, Modifier.size(20.dp)) }
    )
    // The delete action follows the same order: close the menu, then call onDelete.
    DropdownMenuItem(
        text = { Text("Nur auf diesem Gerät löschen") },
        onClick = { menuOpen.value = false; onDelete() },
        leadingIcon = { Icon(Icons.Default.DeleteOutline, null, Modifier.size(20.dp)) }
    )
}
