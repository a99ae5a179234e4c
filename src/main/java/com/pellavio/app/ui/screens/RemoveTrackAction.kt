/*
 * A no-argument callback that removes the track at a fixed index from a playlist held in Compose
 * state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pellavio.app.ui.MainViewModel.ListenTogetherTrack

private class RemoveTrackAction(
    private val playlistState: MutableState<List<ListenTogetherTrack>>,
    private val index: Int
) : Function0<Unit> {
    override operator fun invoke() {
        val currentList = playlistState.value.toMutableList()
        // Throws if the index is no longer in range.
        currentList.removeAt(index)
        playlistState.value = currentList
    }

}
