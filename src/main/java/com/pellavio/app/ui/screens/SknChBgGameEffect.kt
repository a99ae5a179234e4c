/*
 * Polls every five seconds for the background game tracked in the view model and copies its
 * joined-player count into sknChBgGame. Polling stops when the tracked game is cleared or leaves
 * the list. It also stops when the lobby fills, which sets showYourTurn and navigates.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.State

import com.pellavio.app.ui.MainViewModel

import kotlinx.coroutines.delay

suspend fun sknChBgGameEffect(viewModel: MainViewModel, onNavigateToSknChLobby: () -> Unit, sknChBg: State<MainViewModel.SknChBgGame?>) {
    // The game id is read once from the passed state; later rounds use the view model's current
    // value.
    val gameId = sknChBg.value?.gameId ?: return
    delay(5000L)
    while (true) {
        val bg = viewModel.sknChBgGame.value ?: break
        val match = viewModel.getSknChGames().firstOrNull { it.gameId == gameId }
        if (match == null) {
            // Game no longer in list
            viewModel.sknChBgGame.value = null
            break
        }
        val updated = bg.copy(playersJoined = match.playersJoined)
        // For example, 4 joined of 4 required counts as full.
        if (match.playersJoined >= match.playersRequired) {
            // Lobby is full — flag it, then navigate
            viewModel.sknChBgGame.value = updated.copy(showYourTurn = true)
            onNavigateToSknChLobby()
            break
        }
        // Still waiting — update and keep polling
        viewModel.sknChBgGame.value = updated
        delay(5000L)
    }
}
