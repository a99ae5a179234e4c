/*
 * Refreshes stale profile images 15 seconds after start, then every six hours until cancelled.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay

internal suspend fun profileImageRefreshLoop(model: MainViewModel) {
    while (true) {
        delay(15000L)
        model.refreshStaleProfileImagesSequentially()
        while (true) {
            // 6 * 60 * 60_000 ms is six hours.
            delay(6 * 60 * 60_000L)
            model.refreshStaleProfileImagesSequentially()
        }
    }
}
