/*
 * Mirrors one audio message's ExoPlayer state into Compose state holders and drives the hand-off
 * at the end of playback. When the player becomes ready, it publishes the total length in whole
 * seconds and marks the player prepared. When playback ends, it rewinds the player, resets the UI
 * state and marks the message played through the view model. It then asks the view model to play
 * the next audio message's URL.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.markAudioPlayed
import kotlinx.coroutines.launch

private class AudioPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val viewModel: MainViewModel,
    private val url: String,
    private val messageId: String,
    private val groupId: String,
    private val nextAudioUrl: String?,
    private val totalSecState: MutableState<Int>,
    private val isPreparedState: MutableState<Boolean>,
    private val isPlayingState: MutableState<Boolean>,
    private val playbackSpeedState: MutableState<Float>,
    private val progressState: MutableState<Float>,
    private val currentSecState: MutableState<Int>
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            // Duration is in milliseconds and may be unknown, so only a positive value is used;
            // 65400 ms becomes 65 seconds because the division truncates.
            val d = exoPlayer.duration
            if (d > 0) totalSecState.value = (d / 1000).toInt()
            isPreparedState.value = true
        }
        if (state == Player.STATE_ENDED) {
            // Rewind and reset, then hand over to the next audio message
            isPlayingState.value = false
            playbackSpeedState.value = 1f
            exoPlayer.pause()
            progressState.value = 0f
            currentSecState.value = 0
            exoPlayer.seekTo(0)
            // This runs in a coroutine, so requestPlayAudio below is called before the played mark
            // finishes; nextAudioUrl is passed on even when it is null.
            viewModel.viewModelScope.launch { viewModel.markAudioPlayed(url, messageId, groupId) }
            viewModel.requestPlayAudio(nextAudioUrl)
        }
    }
}
