package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

/**
 * Suspends until loadMyStickers returns, so callers wait for the whole load.
 */
private suspend fun loadStickersEffect(viewModel: MainViewModel) {
    viewModel.loadMyStickers()
}
