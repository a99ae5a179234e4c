package com.pellavio.app.ui

import kotlinx.coroutines.delay

/**
 * Hintergrund-Schleife: wartet 20 Sekunden, lädt dann die Chat-Medien vor
 * und wiederholt das alle 120 Sekunden endlos
 * (siehe [prefetchAllChatMediaSequentially]).
 */
internal suspend fun MainViewModel.startMediaPrefetchLoop() {
    delay(20_000)
    prefetchAllChatMediaSequentially()
    // Never ends by itself; only cancelling the calling coroutine stops it.
    while (true) {
        delay(120_000)
        prefetchAllChatMediaSequentially()
    }
}
