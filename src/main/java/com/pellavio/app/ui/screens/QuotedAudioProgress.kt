/*
 * Keeps a shared progress fraction in step with a MediaPlayer until another caller clears the
 * playing flag.
 */
package com.pellavio.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Polls MediaPlayer position every 80 ms while [isPlaying] is true, updating [progress].
 */
internal suspend fun pollPlaybackProgress(
    mediaPlayer: MediaPlayer,
    isPlaying: MutableState<Boolean>,
    progress: MutableState<Float>,
) {
    while (isPlaying.value) {
        delay(80)
        val duration = mediaPlayer.duration
        // Skips unknown or zero duration; otherwise 1500 of 3000 ms gives 0.5.
        if (duration > 0) {
            progress.value = mediaPlayer.currentPosition.toFloat() / duration
        }
    }
}
