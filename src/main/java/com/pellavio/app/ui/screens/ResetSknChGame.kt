/*
 * Returns the game screen to its lobby state: cancels or leaves any published game through the
 * view model, then empties strokes and player lists and clears every publishing flag and the id.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pellavio.app.ui.MainViewModel

internal suspend fun resetSknChGame(
    viewModel: MainViewModel,
    strokes: SnapshotStateList<SknChStroke>,
    players: MutableState<List<SknChPlayer>>,
    waitingPlayers: MutableState<List<SknChPlayer>>,
    isPublished: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>,
    publishedGameId: MutableState<String?>,
    phase: MutableState<SknChPhase>,
) {
    // The id is read here because it is set to null further down, so the view model call still
    // receives it.
    val currentGameId = publishedGameId.value
    if (currentGameId != null) {
        viewModel.cancelOrLeaveSknChGame(currentGameId)
    }
    strokes.clear()
    players.value = emptyList()
    waitingPlayers.value = emptyList()
    isPublished.value = false
    isPublishing.value = false
    publishedGameId.value = null
    phase.value = SknChPhase.LOBBY
}
