/*
 * Waits for the player to report a positive duration, then stores it and seeds the trim end.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

internal suspend fun awaitVideoDuration(
    isImage: Boolean,
    videoPlayer: ExoPlayer?,
    videoDurationMs: MutableLongState,
    trimEndMs: MutableLongState,
) {
    if (isImage) return
    val player = videoPlayer ?: return
    var duration = -1L
    while (duration <= 0) {
        // Any non-positive duration counts as not yet known and is retried every 100 ms.
        duration = player.duration.takeIf { it > 0 } ?: -1L
        if (duration <= 0) delay(100)
    }
    videoDurationMs.longValue = duration
    // A zero trim end counts as unset: a 90 s clip gets 60000, a 30 s clip gets 30000.
    if (trimEndMs.longValue == 0L) trimEndMs.longValue = minOf(duration, 60_000L)
}
