/*
 * Rebuilds the player's media item so that playback covers only the trimmed range of the chosen
 * video, and keeps playback running across the swap.
 */
package com.pellavio.app.ui.screens

import android.net.Uri

fun setUpVideoStatusTabPlayback(
    exoPlayer: androidx.media3.exoplayer.ExoPlayer,
    isDragging: androidx.compose.runtime.MutableState<Boolean>,
    videoUri: androidx.compose.runtime.MutableState<Uri?>,
    videoDurationMs: androidx.compose.runtime.MutableLongState,
    trimStartMs: androidx.compose.runtime.MutableLongState,
    trimEndMs: androidx.compose.runtime.MutableLongState,
    isPlaying: androidx.compose.runtime.MutableState<Boolean>
) {
    if (isDragging.value) return
    // Without a URI or a positive duration there is no range to clip, so the player is left
    // untouched.
    val uri = videoUri.value ?: return
    if (videoDurationMs.longValue <= 0) return
    // Read before setMediaItem replaces the current item, because the replacement resets what
    // isPlaying reports.
    val wasPlaying = exoPlayer.isPlaying
    val mediaItem = androidx.media3.common.MediaItem.Builder()
        .setUri(uri)
        .setClippingConfiguration(
            androidx.media3.common.MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(trimStartMs.longValue)
                .setEndPositionMs(trimEndMs.longValue)
                .build()
        )
        .build()
    exoPlayer.setMediaItem(mediaItem)
    exoPlayer.prepare()
    // Resumes if the player was running before the swap or the shared flag still asks for
    // playback.
    if (wasPlaying || isPlaying.value) exoPlayer.play()
}
