/*
 * Reports wormhole use to the view model, silently discarding any exception.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

internal suspend fun jodWormholeUsed(viewModel: MainViewModel) {
    try {
        viewModel.jodWormholeUsed()
    } catch (_: Exception) { }
}
