/*
 * Suspending helper that runs loadMyStickers on the given view model.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadMyStickers

internal suspend fun loadStickersEffect(viewModel: MainViewModel) {
    viewModel.loadMyStickers()
}
