/*
 * Publishes a game with the chosen countdown and player count and raises the publishing flag while
 * the view model call runs. It then either stores the returned id and sets the published flag, or
 * shows an error snackbar.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.pellavio.app.ui.MainViewModel

internal suspend fun publishSknChGame(
    viewModel: MainViewModel,
    snackbarHostState: SnackbarHostState,
    isPublishingState: MutableState<Boolean>,
    selectedCountdownState: MutableState<Int>,
    selectedPlayerCountState: MutableState<Int>,
    publishedGameIdState: MutableState<String?>,
    isPublishedState: MutableState<Boolean>,
) {
    isPublishingState.value = true
    val result = viewModel.createSknChGame(
        selectedCountdownState.value,
        selectedPlayerCountState.value,
    )
    // The flag is cleared before branching, so publishing is already off while either suspending
    // snackbar is on screen.
    isPublishingState.value = false
    if (result == null) {
        snackbarHostState.showSnackbar("Fehler: Spiel konnte nicht veröffentlicht werden. Bitte erneut versuchen.")
    } else {
        publishedGameIdState.value = result.id
        isPublishedState.value = true
        snackbarHostState.showSnackbar("Spiel veröffentlicht! Andere Spieler können jetzt beitreten.")
    }
}
