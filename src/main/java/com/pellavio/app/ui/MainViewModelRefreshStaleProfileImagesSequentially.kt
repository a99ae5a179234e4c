package com.pellavio.app.ui

/** Runs the sequential refresh of stale profile images. */
internal suspend fun MainViewModel.resumeRefreshStaleProfileImagesSequentially() { refreshStaleProfileImagesSequentially() }
