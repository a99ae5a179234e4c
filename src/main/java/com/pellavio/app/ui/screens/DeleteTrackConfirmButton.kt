/*
 * Confirm button for deleting one track. On tap it clears the pending-delete state, asks the view
 * model to delete the track by id, and writes the outcome to statusMessage. On success it also
 * calls refreshLibrary with the current search query.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.LetheMusicTrack
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.deleteMusicTrack

@Suppress("ktlint:standard:property-naming")
internal class DeleteTrackConfirmButton(
    private val viewModel: MainViewModel,
    private val track: LetheMusicTrack,
    private val trackToDelete: MutableState<LetheMusicTrack?>,
    private val statusMessage: MutableState<String?>,
    private val searchQuery: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val libraryTracks: MutableState<List<LetheMusicTrack>>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                trackToDelete.value = null
                viewModel.deleteMusicTrack(track.id) { ok, err ->
                    if (ok) {
                        statusMessage.value = "Track gelöscht"
                        // searchQuery.value is read when the callback runs, not when the button
                        // was composed.
                        refreshLibrary(viewModel, isLoading, libraryTracks, statusMessage, searchQuery.value)
                    } else {
                        // A null error falls back to a fixed failure text.
                        statusMessage.value = err ?: "Löschen fehlgeschlagen"
                    }
                }
            },
        ) { Text("Löschen", color = MaterialTheme.colorScheme.error) }
    }
}
