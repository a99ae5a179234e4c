/*
 * Renders one lazy-list row: the track at index gets an edit callback that navigates with its id
 * and a delete callback that stores it in the shared deletion state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pellavio.app.data.network.LetheMusicTrack

/** Zeigt einen Eintrag der Track-Liste mit Bearbeiten- und Löschen-Aktion. */
class MusicLibraryItemContent(
    private val items: List<LetheMusicTrack>,
    private val onNavigateToAddEdit: (String?) -> Unit,
    private val trackToDelete: MutableState<LetheMusicTrack?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Keyed on the callback and the track, so recomposition reuses the same lambda until
        // either changes.
        val onEdit = remember(onNavigateToAddEdit, track) { { onNavigateToAddEdit(track.id) } }
        val onDelete = remember(track) { { trackToDelete.value = track } }
        MusicLibraryTrackItem(
            track = track,
            onEdit = onEdit,
            onDelete = onDelete
        )
    }
}
