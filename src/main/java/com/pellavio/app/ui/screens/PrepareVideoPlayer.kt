/*
 * For videos only, loads mediaUri into the given player, prepares it and starts playback; a null
 * player or an image does nothing.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun prepareVideoPlayer(
    isImage: Boolean,
    videoPlayer: ExoPlayer?,
    mediaUri: Uri,
) {
    if (isImage) return
    videoPlayer?.apply {
        setMediaItem(MediaItem.fromUri(mediaUri))
        prepare()
        play()
    }
}
