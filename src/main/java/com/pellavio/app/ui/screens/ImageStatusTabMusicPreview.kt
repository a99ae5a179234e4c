/*
 * Previews the chosen music range once by seeking to the start second, playing for the range
 * length, then pausing; it returns early when no player is set.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * Plays a preview of the music between start/end times, then pauses.
 */
internal suspend fun imageStatusTabMusicPreview(
    musicPreviewPlayerRef: MutableState<ExoPlayer?>,
    musicStartSec: MutableIntState,
    musicEndSec: MutableIntState
) {
    val player = musicPreviewPlayerRef.value ?: return
    // An end at or before the start still plays for one second; for example, start 30 and end 25
    // gives 1000 ms.
    val durationMs = (musicEndSec.intValue - musicStartSec.intValue).coerceAtLeast(1) * 1000L
    player.seekTo(musicStartSec.intValue * 1000L)
    player.play()
    delay(durationMs)
    player.pause()
}
