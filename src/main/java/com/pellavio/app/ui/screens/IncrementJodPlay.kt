/*
 * Sends "increment" to the view model's continuous-play update, discarding any exception thrown.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

internal suspend fun incrementJodPlay(viewModel: MainViewModel) {
    try {
        viewModel.updateJodContinuousPlay("increment")
    } catch (_: Exception) { }
}
