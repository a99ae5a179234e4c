package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.pellavio.app.ui.MainViewModel

/** Marks the call list as hidden when the effect leaves the composition. */
class CallListVisibilityDisposer(
    private val viewModel: MainViewModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves the composition or its keys change.
     */
    override fun dispose() {
        viewModel.setCallListVisible(false)
    }
}
