/*
 * Shows a fullscreen video for one chat media URL, with an overflow menu to save, copy or share it
 * and a button that clears the fullscreen URL. ChatMediaDialogVideoContent remembers one
 * ExoPlayer, loads the absolute URL into it from a LaunchedEffect and attaches it to a PlayerView.
 * A DisposableEffect releases the player. Menu actions use the chat id of the first message whose
 * mediaUrl equals the URL. They call MainViewModel and close the menu through a shared
 * MutableState flag.
 */
package com.pellavio.app.ui.screens

import kotlinx.coroutines.launch
import androidx.compose.material.icons.filled.Share
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Compares against the raw URL as stored in messages, not the absolute form. The result is empty
 * when no message matches or the match has no chatId.
 */
private fun currentChatId(messages: List<MessageEntity>, fsVideoUrl: String): String =
    messages.firstOrNull { it.mediaUrl == fsVideoUrl }?.chatId.orEmpty()

@Composable
private fun rememberVideoPlayer(context: Context): ExoPlayer =
    remember { ExoPlayer.Builder(context).build().apply { playWhenReady = true } }

private fun saveVideoToGallery(viewModel: MainViewModel, fsVideoUrl: String) {
    viewModel.downloadMediaToGallery(
        fsVideoUrl,
        onSuccess = { },
        onError = { }
    )
}

private fun copyVideoUrl(viewModel: MainViewModel, fsVideoUrl: String, chatId: String) {
    viewModel.copyMediaToClipboard(
        fsVideoUrl,
        chatId,
        onSuccess = { },
        onError = { }
    )
}

/**
 * Each item sets showFsVideoMenu to false so the parent DropdownMenu closes after the action.
 */
@Composable
private fun ChatMediaMenu(
    viewModel: MainViewModel,
    fsVideoUrl: String,
    chatId: String,
    showFsVideoMenu: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Save to Gallery") },
        leadingIcon = { Icon(Icons.Default.Save, null) },
        onClick = {
            saveVideoToGallery(viewModel, fsVideoUrl)
            showFsVideoMenu.value = false
        }
    )
    DropdownMenuItem(
        text = { Text("Copy URL") },
        leadingIcon = { Icon(Icons.Default.ContentCopy, null) },
        onClick = {
            copyVideoUrl(viewModel, fsVideoUrl, chatId)
            showFsVideoMenu.value = false
        }
    )
    // The scope and context are read during composition because composition locals can't be read
    // inside onClick. The scope is cancelled when this menu leaves composition.
    val shareScope = androidx.compose.runtime.rememberCoroutineScope()
    val shareContext = androidx.compose.ui.platform.LocalContext.current
    DropdownMenuItem(
        text = { Text("Share") },
        leadingIcon = { Icon(androidx.compose.material.icons.Icons.Default.Share, null) },
        onClick = {
            showFsVideoMenu.value = false
            shareScope.launch(block = QuickShareVideoLambda(shareContext, viewModel.toAbsoluteUrl(fsVideoUrl)))
        }
    )
}

/**
 * Returned from the DisposableEffect block, so the player is released when that effect leaves
 * composition.
 */
private fun disposeMediaPlayer(player: ExoPlayer): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            player.release()
        }
    }
}

/** Fullscreen video content of the chat media dialog. */
@Composable
internal fun ChatMediaDialogVideoContent(
    messages: List<MessageEntity>,
    fsVideoUrl: String,
    viewModel: MainViewModel,
    context: Context,
    fullscreenVideoUrlDelegate: MutableState<String?>
) {
    HdrWindowEffect()
    val chatId = currentChatId(messages, fsVideoUrl)
    val player = rememberVideoPlayer(context)
    var isLoading by remember { mutableStateOf(true) }
    // Keyed on the URL and chat id, so a different video replaces the media item in the same
    // player. prepare() starts loading without waiting for it, so isLoading clears right after
    // that call.
    LaunchedEffect(fsVideoUrl, chatId) {
        player.setMediaItem(MediaItem.fromUri(viewModel.toAbsoluteUrl(fsVideoUrl)))
        player.prepare()
        isLoading = false
    }
    // The player is remembered, so this key stays the same and release happens only when this
    // content leaves composition.
    DisposableEffect(player) { disposeMediaPlayer(player) }
    TransientMediaFocus(player, true)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = true
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        if (isLoading) {
            CircularProgressIndicator(color = Color.White)
        }
        // Kept as a MutableState, not a delegated var, so it can be passed to ChatMediaMenu and
        // changed there.
        val showFsVideoMenu = remember { mutableStateOf(false) }
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box {
                IconButton(onClick = { showFsVideoMenu.value = true }) {
                    Icon(Icons.Default.MoreVert, null, tint = Color.White)
                }
                DropdownMenu(
                    expanded = showFsVideoMenu.value,
                    onDismissRequest = { showFsVideoMenu.value = false }
                ) {
                    ChatMediaMenu(viewModel, fsVideoUrl, chatId, showFsVideoMenu)
                }
            }
            // Setting the caller's fullscreen URL state to null is the only exit action here.
            // Player cleanup comes from the DisposableEffect once this content leaves composition.
            IconButton(onClick = { fullscreenVideoUrlDelegate.value = null }) {
                Icon(Icons.Default.Close, null, tint = Color.White)
            }
        }
    }
}
