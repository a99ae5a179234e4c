/*
 * Sends the current countdown selection and the given count for an existing game to the view
 * model.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pellavio.app.ui.MainViewModel

internal suspend fun syncSknChGame(
    viewModel: MainViewModel,
    gameId: String,
    count: Int,
    selectedCountdownState: MutableState<Int>,
) {
    viewModel.updateSknChGame(
        gameId,
        selectedCountdownState.value,
        count,
    )
}
