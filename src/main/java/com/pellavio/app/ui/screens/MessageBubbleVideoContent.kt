/*
 * Shows a chat message's video in a full-screen black viewer. A spinner stays up until the view
 * model returns a playback URI for the video URL and chat id. Then an ExoPlayer built for that URI
 * plays inside a PlayerView with controls. A button row over the top-right corner shares the video
 * through LaunchVideo, opens a dropdown filled by VideoMenuItems, or closes the viewer. The
 * viewer's visibility and the media-info flag are MutableState owned by the caller, so both are
 * shared with the host screen.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the message, view model, scope and caller-owned flags so Content can be composed without
 * passing them again; the class holds no state of its own.
 */
internal class MessageBubbleVideoContent(
    private val message: MessageEntity,
    private val videoUrl: String,
    private val viewModel: MainViewModel,
    private val scope: CoroutineScope,
    private val isGroup: Boolean,
    private val showVideoMediaInfo: MutableState<Boolean>,
    private val showVideoPlayer: MutableState<Boolean>
) {

    @Composable
    fun Content() {
        HdrWindowEffect()
        val context = LocalContext.current
        // The chat id is a key for produceState, so changing chats restarts URI resolution.
        val chatIdKey = message.chatId

        // Resolves the playable URI for the video; null while it is still being prepared.
        val playUri by produceState<Uri?>(null, videoUrl, chatIdKey) {
            // produceState relaunches this coroutine when videoUrl or chatIdKey changes, but its
            // state is remembered without keys, so the previous URI stays until the new one
            // resolves.
            value = viewModel.resolveVideoPlaybackUri(videoUrl, chatIdKey)
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            if (playUri == null) {
                CircularProgressIndicator(color = Color.White)
            } else {
                // A delegated property can't be smart-cast after the null check, so the non-null
                // URI is captured once here.
                val vuri = playUri!!
                // Keyed on the URI: a new URI builds a new player, and the DisposableEffect below
                // then releases the old one.
                val exoPlayer = remember(vuri) {
                    ExoPlayer.Builder(context).build().apply {
                        setMediaItem(MediaItem.fromUri(vuri))
                        prepare()
                        playWhenReady = true
                    }
                }
                // Without this release, each replaced or discarded player would keep its decoder
                // and playback resources alive.
                DisposableEffect(exoPlayer) {
                    onDispose {
                        exoPlayer.release()
                    }
                }
                TransientMediaFocus(exoPlayer, true)
                // The factory runs only once per view, so update re-attaches whichever player is
                // current after the URI changes.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            setPlayer(exoPlayer)
                            useController = true
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        view.setPlayer(exoPlayer)
                    }
                )
            }

            // Local and unkeyed; it is passed to VideoMenuItems so a chosen item can close the
            // menu.
            val showVideoMenu = remember { mutableStateOf(false) }
            // Drawn after the video branch inside the Box and outside the null check, so the
            // buttons overlay the player and stay usable while loading.
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(
                    onClick = {
                        scope.launch {
                            LaunchVideo(context, videoUrl)
                        }
                    }
                ) {
                    Icon(Icons.Default.Share, contentDescription = null)
                }
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { showVideoMenu.value = true }
                    ) {
                        Icon(Icons.Default.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(
                        expanded = showVideoMenu.value,
                        onDismissRequest = { showVideoMenu.value = false }
                    ) {
                        VideoMenuItems(
                            viewModel = viewModel,
                            videoUrl = videoUrl,
                            message = message,
                            isGroup = isGroup,
                            showVideoMenu = showVideoMenu,
                            showVideoMediaInfo = showVideoMediaInfo
                        )
                    }
                }
                // Hiding is left to the host; if it stops composing Content, the DisposableEffect
                // releases the player.
                IconButton(onClick = { showVideoPlayer.value = false }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        }
    }
}
