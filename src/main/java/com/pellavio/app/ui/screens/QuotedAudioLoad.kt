package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

/**
 * Loads the waveform for the quoted audio preview at [url].
 */
fun loadQuotedWaveform(viewModel: MainViewModel, url: String) {
    // Passes url through unchanged to the view model's waveform loader.
    viewModel.loadWaveformForUrl(url)
}
