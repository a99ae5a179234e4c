package com.pellavio.app.ui

/** Springt im aktuellen Stück an [ms] und aktualisiert die Fortschrittsanzeigen. */
suspend fun MainViewModel.seekMusicTo(ms: Long) {
    val player = _musicExoPlayer ?: return
    player.seekTo(ms)
    _musicCurrentMs.value = ms
    val total = player.duration
    // Skipped while duration is unknown or zero. For example, 30000 of 120000 gives 0.25.
    if (total > 0) _musicProgress.value = ms.toFloat() / total.toFloat()
}
