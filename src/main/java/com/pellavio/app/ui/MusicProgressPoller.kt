/*
 * Loops endlessly until its coroutine is cancelled, so callers must launch it in a scope they
 * later cancel.
 */
package com.pellavio.app.ui

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

// Updates the progress and current position every 80 ms while music is playing.
internal object MusicProgressPoller {
    suspend fun pollMusicProgress(viewModel: MainViewModel, player: ExoPlayer) {
        delay(80)
        while (true) {
            if (viewModel._musicIsPlaying.value) {
                val dur = player.duration
                // Skips a non-positive or unset duration to avoid dividing by it; for example,
                // 30000 ms of 120000 ms gives progress 0.25.
                if (dur > 0) {
                    viewModel._musicProgress.value = player.currentPosition.toFloat() / dur
                    viewModel._musicCurrentMs.value = player.currentPosition
                }
            }
            delay(80)
        }
    }
}
