/*
 * Pauses the music player, if one exists, and marks playback as stopped.
 */
package com.pellavio.app.ui

class MusicPauser(private val viewModel: MainViewModel) {
    suspend fun run() {
        viewModel._musicExoPlayer?.pause()
        viewModel._musicIsPlaying.value = false
    }
}
