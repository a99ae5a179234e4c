package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

/** Silently submits a score, ignoring any exception. */
internal suspend fun submitPinballScoreQuietly(viewModel: MainViewModel, score: Int) {
    // A failed submission must not reach the caller's coroutine, so the score is dropped instead.
    try {
        viewModel.submitPinballScore(score)
    } catch (e: Exception) {
    }
}
