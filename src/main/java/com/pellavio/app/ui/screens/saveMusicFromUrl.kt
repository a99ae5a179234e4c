package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

internal fun saveMusicFromUrl(url: String, viewModel: MainViewModel) {
    if (url.isBlank()) return
    val cached = viewModel.getCachedTitleArtist(url)
    // Title and artist stay null when nothing is cached for this URL.
    viewModel.saveMusicToLibrary(url, cached?.first, cached?.second, null)
}
