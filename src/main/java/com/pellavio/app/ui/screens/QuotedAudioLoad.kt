package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadWaveformForUrl

/**
 * Loads the waveform for the quoted audio preview at [url].
 */
suspend fun loadQuotedWaveform(viewModel: MainViewModel, url: String) {
    // Passes url through unchanged to the view model's waveform loader.
    viewModel.loadWaveformForUrl(url)
}
