/*
 * Plays one video full screen with ExoPlayer and offers a close button that clears the shared
 * fullscreenVideoUrl state. The player is built once per fsVid and fed a URI from the view model,
 * or the raw string when none is returned. It is released when this content leaves composition or
 * fsVid changes. A PlayerView hosted through AndroidView shows the video and its controls.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.pellavio.app.ui.MainViewModel

class PinnedItemsVideoContent(
    private val fsVid: String,
    private val context: Context,
    private val viewModel: MainViewModel,
    private val fullscreenVideoUrl: MutableState<String?>
) {

    @Composable
    operator fun invoke() {
            HdrWindowEffect(false)
            // Keyed on fsVid, so recomposition reuses the same player and a new address builds a
            // fresh one.
            val player = remember(fsVid) {
                ExoPlayer.Builder(context).build().also {
                    // When getPublicMediaUri returns null, fsVid itself is parsed as the URI.
                    val pubUri = viewModel.getPublicMediaUri(fsVid, true)
                    it.setMediaItem(MediaItem.fromUri(pubUri ?: Uri.parse(fsVid)))
                    // prepare starts loading, and playWhenReady begins playback as soon as enough
                    // is buffered.
                    it.prepare(); it.playWhenReady = true
                }
            }
            // Keyed on player, so a replaced player is released when the key changes, and the
            // current one is released when this leaves composition.
            DisposableEffect(player) { onDispose { player.release() } }
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // useController turns on the PlayerView's built-in playback controls.
                AndroidView(
                    factory = { c -> PlayerView(c).apply { setPlayer(player); useController = true } },
                    modifier = Modifier.fillMaxSize()
                )
                IconButton(
                    onClick = { fullscreenVideoUrl.value = null },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                ) { Icon(Icons.Default.Close, null, tint = Color.White) }
            }
        }
    }
