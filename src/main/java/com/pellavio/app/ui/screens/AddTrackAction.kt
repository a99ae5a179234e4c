/*
 * When invoked, appends one fixed track to the end of a playlist held in Compose state, allowing
 * duplicates.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pellavio.app.ui.MainViewModel.ListenTogetherTrack

internal class AddTrackAction(
    private val track: ListenTogetherTrack,
    private val playlistState: MutableState<List<ListenTogetherTrack>>
) : Function0<Unit> {
    override operator fun invoke() {
        playlistState.value = playlistState.value + track
    }

}
