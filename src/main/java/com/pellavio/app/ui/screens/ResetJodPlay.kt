/*
 * Sends "reset" to the view model's continuous-play update, ignoring any thrown exception.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

internal suspend fun resetJodPlay(viewModel: MainViewModel) {
    try {
        viewModel.updateJodContinuousPlay("reset")
    } catch (_: Exception) {
    }
}
