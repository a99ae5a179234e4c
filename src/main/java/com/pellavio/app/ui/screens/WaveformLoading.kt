/*
 * Starts the view model's waveform load for the URL only when canLoad is true; otherwise it
 * returns at once.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadWaveformForUrl

internal suspend fun requestWaveformIfNeeded(
    canLoad: Boolean,
    viewModel: MainViewModel,
    url: String,
) {
    if (!canLoad) return
    viewModel.loadWaveformForUrl(url)
}
