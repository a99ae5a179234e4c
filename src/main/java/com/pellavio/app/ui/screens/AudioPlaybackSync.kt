/*
 * Keeps one player in step with the shared currently-playing URL: a prepared, paused player
 * resumes when its URL is chosen, and pauses when another URL takes over.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

private fun syncPlayback(
    url: String,
    exoPlayer: ExoPlayer,
    currentlyPlayingAudio: State<String?>,
    isPrepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    pausedByProximity: MutableState<Boolean>,
) {
    val current = currentlyPlayingAudio.value
    // Resuming here clears pausedByProximity so that a later near reading does not start playback
    // a second time.
    if (current == url && isPrepared.value && !isPlaying.value) {
        pausedByProximity.value = false
        exoPlayer.play()
        isPlaying.value = true
    } else if (current != url && isPlaying.value) {
        exoPlayer.pause()
        isPlaying.value = false
    }
}
