/*
 * Polls every 100 ms until the player reports a non-zero video size, then records width and
 * height.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

internal suspend fun awaitVideoSize(
    isImage: Boolean,
    videoPlayer: ExoPlayer?,
    mediaNativeWidth: MutableIntState,
    mediaNativeHeight: MutableIntState,
) {
    if (isImage) return
    val player = videoPlayer ?: return
    // A width that is already set skips the loop entirely, so earlier dimensions are never
    // overwritten.
    while (mediaNativeWidth.intValue == 0) {
        val vs = player.videoSize
        if (vs.width > 0 && vs.height > 0) {
            mediaNativeWidth.intValue = vs.width
            mediaNativeHeight.intValue = vs.height
            break
        }
        delay(100)
    }
}
