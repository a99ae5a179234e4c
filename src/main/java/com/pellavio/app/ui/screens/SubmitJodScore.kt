/*
 * Passes gs.score to the view model's score submission, discarding any exception.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

internal suspend fun submitJodScore(viewModel: MainViewModel, gs: JodGs) {
    try {
        viewModel.submitJodScore(gs.score)
    } catch (e: Exception) { }
}
