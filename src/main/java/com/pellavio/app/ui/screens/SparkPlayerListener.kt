/*
 * Player listener that mirrors playback events into Compose state: an error sets playerError and
 * clears buffering, a video size sets the aspect ratio, and state changes drive both buffering
 * flags.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.pellavio.app.data.network.CreatorContentResponse
import timber.log.Timber

/** Uebernimmt Fehler, Videoformat und Pufferstatus des Players in den Seitenzustand. */
class SparkPlayerListener internal constructor(
    private val spark: CreatorContentResponse,
    private val playerError: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val videoAspectRatio: MutableState<Float>,
    private val isInitialBuffering: MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        Timber.tag("LETHE_SPARK").e("Player-Fehler bei URL='${spark.mediaUrl}': [${error.errorCode}] ${error.message}")
        playerError.value = true; isBuffering.value = false
    }
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero sizes are skipped, which avoids division by zero; e.g. 1080x1920 gives 0.5625.
        if (videoSize.width > 0 && videoSize.height > 0) {
            videoAspectRatio.value = videoSize.width.toFloat() / videoSize.height.toFloat()
        }
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        // This is true only in STATE_BUFFERING, so ready, ended or idle clear it.
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        // Initial buffering is only ever cleared here, on ready or ended.
        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) isInitialBuffering.value = false
    }
}
