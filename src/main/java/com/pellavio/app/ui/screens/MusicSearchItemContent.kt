/*
 * Builds one row of a lazy music search list by index. It marks the row as playing when its track
 * id matches the shared playingTrackId, and it remembers per-item preview and select actions so
 * that recompositions reuse them.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pellavio.app.data.network.MusicTrackUiState
import com.pellavio.app.ui.viewmodel.MusicSearchViewModel

/**
 * Holds the list and callbacks once, so a lazy list can call invoke for each index.
 */
internal class MusicSearchItemContent(
    private val items: List<MusicTrackUiState>,
    private val musicViewModel: MusicSearchViewModel,
    private val onDismiss: () -> Unit,
    private val playingTrackId: State<String?>,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Per-Item Handlers remember-kapseln
        val track = items[index]
        // Read inside the row, so a change of the playing id recomposes rows without rebuilding
        // this object.
        val isPlaying = playingTrackId.value == track.track.id
        // Keys include the track, so a row showing a different item gets new action objects.
        val preview = remember(musicViewModel, track) { MusicTrackPreviewAction(musicViewModel, track) }
        val select = remember(musicViewModel, track, onDismiss) { MusicTrackSelectAction(musicViewModel, track, onDismiss) }
        MusicTrackListItem(
            track,
            isPlaying,
            preview,
            select,
        )
    }
}
