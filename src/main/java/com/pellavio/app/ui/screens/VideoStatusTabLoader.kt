/*
 * Loads the chosen video for the status tab off the main thread by handing the URI, the player and
 * all timing and playback states to videoStatusTabLoadInBackground on Dispatchers.IO.
 */
package com.pellavio.app.ui.screens

import android.net.Uri

suspend fun loadVideoForStatusTab(
    videoUri: androidx.compose.runtime.MutableState<Uri?>,
    context: android.content.Context,
    exoPlayer: androidx.media3.exoplayer.ExoPlayer,
    videoDurationMs: androidx.compose.runtime.MutableLongState,
    trimStartMs: androidx.compose.runtime.MutableLongState,
    trimEndMs: androidx.compose.runtime.MutableLongState,
    currentPositionMs: androidx.compose.runtime.MutableLongState,
    isPlaying: androidx.compose.runtime.MutableState<Boolean>
) {
    // With no video chosen, the function returns before any dispatcher switch or state change.
    val uri = videoUri.value ?: return
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        videoStatusTabLoadInBackground(context, uri, exoPlayer, videoDurationMs, trimStartMs, trimEndMs, currentPositionMs, isPlaying)
    }
}
