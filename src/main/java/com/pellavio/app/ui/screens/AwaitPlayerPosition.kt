/*
 * Copies the player's playback position into state every 250 ms until the calling coroutine is
 * cancelled.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

internal suspend fun awaitPlayerPosition(
    isImage: Boolean,
    videoPlayer: ExoPlayer?,
    isTrimDragging: MutableState<Boolean>,
    playerPositionMs: MutableLongState,
) {
    // Images and an active trim drag are checked once at entry only, not on each poll.
    if (isImage || isTrimDragging.value) return
    val player = videoPlayer ?: return
    while (true) {
        // Negative positions are clamped to 0 so the state never holds a value below zero.
        playerPositionMs.longValue = player.currentPosition.coerceAtLeast(0L)
        delay(250)
    }
}
