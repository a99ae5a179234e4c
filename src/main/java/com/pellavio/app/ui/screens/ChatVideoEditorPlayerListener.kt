/*
 * Builds a player listener that sets the duration and a full-length trim once, when the main
 * player first becomes ready. It also pauses the music preview whenever the main player stops
 * playing.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal fun chatVideoEditorPlayerListener(
    player: ExoPlayer,
    videoDurationMs: MutableLongState,
    trimStartMs: MutableLongState,
    trimEndMs: MutableLongState,
    musicPreviewPlayer: ExoPlayer,
): Player.Listener =
    object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // A zero duration means nothing has loaded yet, so later READY states (after seeks) do
            // not reset the user's trim.
            if (state == Player.STATE_READY && videoDurationMs.longValue == 0L) {
                // An unknown duration is C.TIME_UNSET, which is negative, so it falls back to 0.
                val d = player.duration.takeIf { it > 0 } ?: 0L
                videoDurationMs.longValue = d
                trimStartMs.longValue = 0L
                trimEndMs.longValue = d
            }
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!isPlaying) musicPreviewPlayer.pause()
        }
    }
