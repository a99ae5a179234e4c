// This file is not named after its screen: the Compose compiler would put this file's own
// lambdas into a class named `ComposableSingletons$LiveRoomScreenKt`, which already exists as source
// beside it (ComposableSingletonsLiveRoomScreen.kt), and two classes of one name do not compile.
package com.pellavio.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.network.CreatorLiveInfoResponse
import com.pellavio.app.data.network.LiveChatMessage
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadCreatorLiveInfo
import com.pellavio.app.ui.reportUserBlock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often the live state and viewer count are asked again while the room is open. */
private const val LIVE_INFO_REFRESH_MS = 15_000L

/**
 * A creator's live room as a viewer: the stream fills the screen, the live chat runs over its
 * lower part. Tapping another viewer's message offers to report it. The chat connection lives
 * as long as the room is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveRoomScreen(
    creatorId: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val liveInfo = remember { mutableStateOf<CreatorLiveInfoResponse?>(null) }
    val infoLoaded = remember { mutableStateOf(false) }
    val messages by viewModel.liveChatMessages.collectAsState()
    val viewerCount by viewModel.liveViewerCount.collectAsState()
    val chatConnected by viewModel.isLiveChatConnected.collectAsState()
    val currentUser = viewModel.currentUser.collectAsState()
    val selectedMessage = remember { mutableStateOf<LiveChatMessage?>(null) }
    val showModSheet = remember { mutableStateOf(false) }
    val playbackError = remember { mutableStateOf(false) }

    DisposableEffect(creatorId) {
        viewModel.connectLiveChat(creatorId)
        DisposeLiveChatEffect(viewModel)
    }
    LaunchedEffect(creatorId) {
        while (true) {
            viewModel.loadCreatorLiveInfo(creatorId) { info ->
                if (info != null || !infoLoaded.value) liveInfo.value = info
                infoLoaded.value = true
            }
            delay(LIVE_INFO_REFRESH_MS)
        }
    }

    val info = liveInfo.value
    val playbackUrl = info?.playbackUrl?.takeIf { info.isLive && it.isNotBlank() }?.let { viewModel.toAbsoluteUrl(it) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when {
            playbackUrl != null && !playbackError.value -> LiveRoomPlayer(playbackUrl) { playbackError.value = true }
            !infoLoaded.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            else -> Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                `ComposableSingletons$LiveRoomScreenKt`.lambda_3()
                if (playbackError.value) {
                    TextButton(onClick = { playbackError.value = false }) { Text("Erneut versuchen", color = Color.White) }
                }
            }
        }

        // Top: back, live badge, viewers
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = `ComposableSingletons$LiveRoomScreenKt`.lambda_1)
            if (info?.isLive == true) {
                Text(
                    "LIVE",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    modifier = Modifier.background(Color(0xFFE53935), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                info?.title ?: "",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Row(
                Modifier.background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(12.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                `ComposableSingletons$LiveRoomScreenKt`.lambda_2()
                Spacer(Modifier.width(4.dp))
                // The chat's count is live; the info's count fills in until the chat reports one.
                Text("${if (viewerCount > 0) viewerCount else info?.viewerCount ?: 0}", color = Color.White, fontSize = 12.sp)
            }
        }

        // Bottom: live chat
        val listState = rememberLazyListState()
        LaunchedEffect(messages.size) {
            if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(8.dp),
        ) {
            if (!chatConnected) {
                Text("Chat wird verbunden…", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, modifier = Modifier.padding(4.dp))
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().height(260.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(messages.size) { index ->
                    LiveChatItem(index, messages, currentUser, selectedMessage, showModSheet)
                }
            }
            LiveChatInput(viewModel)
        }
    }

    if (showModSheet.value) {
        val msg = selectedMessage.value
        ModalBottomSheet(onDismissRequest = { showModSheet.value = false }) {
            Column(Modifier.padding(bottom = 24.dp)) {
                Text(
                    msg?.userName ?: "",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Text(
                    msg?.text ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
                ListItem(
                    headlineContent = { Text("Nachricht melden") },
                    leadingContent = `ComposableSingletons$LiveRoomScreenKt`.lambda_4,
                    modifier = Modifier.clickable {
                        showModSheet.value = false
                        if (msg != null) {
                            scope.launch {
                                viewModel.reportUserBlock(msg.userId, "live_chat", msg.text, "live_room:$creatorId") {
                                    Toast.makeText(context, "Danke, die Meldung wurde gesendet.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    },
                )
                TextButton(
                    onClick = { showModSheet.value = false },
                    modifier = Modifier.align(Alignment.End).padding(end = 16.dp),
                    content = `ComposableSingletons$LiveRoomScreenKt`.lambda_5,
                )
            }
        }
    }
}

/** Plays the stream; a playback error is reported once. The player is released with the view. */
@Composable
private fun LiveRoomPlayer(url: String, onError: () -> Unit) {
    val context = LocalContext.current
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) = onError()
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                useController = false
                this.player = player
            }
        },
        update = { it.player = player },
        modifier = Modifier.fillMaxSize(),
    )
}

/** One chat line over the stream; other viewers' lines can be tapped for the report sheet. */
@Composable
internal fun LiveChatBubble(msg: LiveChatMessage, isMe: Boolean, onClick: () -> Unit) {
    if (msg.isSystem()) {
        Text(
            msg.text,
            color = Color(0xFFFFD54F),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        return
    }
    Row(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (isMe) Color(0xFF1E88E5).copy(alpha = 0.6f) else Color.Black.copy(alpha = 0.45f))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!msg.profileImageUrl.isNullOrBlank()) {
            AsyncImage(
                model = msg.profileImageUrl,
                contentDescription = null,
                modifier = Modifier.size(22.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(msg.userName, color = Color(0xFF90CAF9), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(6.dp))
        Text(msg.text, color = Color.White, fontSize = 13.sp)
    }
}

@Composable
internal fun liveRoomScreenLambda1() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back), tint = Color.White)
}

@Composable
internal fun liveRoomScreenLambda2() {
    Icon(Icons.Default.Visibility, contentDescription = "Zuschauer", tint = Color.White, modifier = Modifier.size(14.dp))
}

@Composable
internal fun liveRoomScreenLambda3() {
    Text("Der Stream ist gerade nicht live.", color = Color.White.copy(alpha = 0.8f), fontSize = 16.sp)
}

@Composable
internal fun liveRoomScreenLambda4() {
    Icon(Icons.Default.Flag, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

/** The line into the live chat, for viewers and the creator: sent on the stream's chat socket. */
@Composable
internal fun LiveChatInput(viewModel: MainViewModel) {
    val text = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text(stringResource(R.string.live_room_message_placeholder)) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
        )
        IconButton(onClick = { viewModel.sendLiveChatMessage(text.value.trim()); text.value = "" }, enabled = text.value.isNotBlank()) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.live_room_send_cd), tint = Color.White)
        }
    }
}
