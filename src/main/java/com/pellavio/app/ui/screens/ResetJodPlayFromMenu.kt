/*
 * Sends the same "reset" update as resetJodPlay; any exception is discarded.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

internal suspend fun resetJodPlayFromMenu(viewModel: MainViewModel) {
    try {
        viewModel.updateJodContinuousPlay("reset")
    } catch (_: Exception) { }
}
