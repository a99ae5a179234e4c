package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.saveMusicToLibrary

internal suspend fun saveMusicFromUrl(url: String, viewModel: MainViewModel) {
    if (url.isBlank()) return
    val cached = viewModel.getCachedTitleArtist(url)
    // Without a cached title the name comes from the URL, and the artist stays empty.
    viewModel.saveMusicToLibrary(url, cached?.first ?: viewModel.musicFallbackTitle(url), cached?.second ?: "", null)
}
