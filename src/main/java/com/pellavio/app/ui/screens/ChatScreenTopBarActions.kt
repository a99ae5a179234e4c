/*
 * Builds the action icons for a chat screen's top bar. If the incoming call belongs to this chat,
 * a ringing indicator replaces the call buttons. Otherwise a direct or group call dropdown is
 * shown. A game button, a listen-together button and an overflow menu come after. The caller owns
 * every MutableState flag passed in. The click handlers here only set those flags to true, and the
 * caller reads them to open dialogs, sheets or screens. The overflow menu hands the whole set of
 * flags and launchers to ChatMenuContent.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.components.RingingCallIndicator

/**
 * An extension on RowScope, so each icon is emitted straight into the top bar's actions row in the
 * order written below.
 */
@Composable
fun RowScope.ChatScreenTopBarActions(
    viewModel: MainViewModel,
    isSelfChat: Boolean,
    isGroup: Boolean,
    contact: ContactEntity?,
    chatId: String,
    title: String,
    groupName: String,
    groupMembersMap: State<Map<String, List<GroupMemberInfo>>>,
    showGamePickerDialog: MutableState<Boolean>,
    listenTogetherActive: State<Boolean>,
    listenTogetherChatId: State<String?>,
    showListenTogetherPlayer: MutableState<Boolean>,
    listenTogetherPlaying: State<Boolean>,
    showChatMenu: MutableState<Boolean>,
    listenTogetherPlaylist: State<List<MainViewModel.ListenTogetherTrack>>,
    savedListenTogetherChatId: State<String?>,
    savedListenTogetherPlaylist: State<List<MainViewModel.ListenTogetherTrack>>,
    allChatMusicUrls: List<String>,
    isContactBlocked: Boolean,
    amIBlockedByContact: Boolean,
    chatBgPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    chatExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    searchQuery: MutableState<String>,
    searchResultIndex: MutableIntState,
    showSearch: MutableState<Boolean>,
    showMediaGallery: MutableState<Boolean>,
    showPinnedItemsDialog: MutableState<Boolean>,
    showListenTogetherLibrary: MutableState<Boolean>,
    showDetachedMusicPlayer: MutableState<Boolean>,
    showListenTogetherSetup: MutableState<Boolean>,
    showGroupEditScreen: MutableState<Boolean>,
    showGroupCalendarSheet: MutableState<Boolean>,
    showLumisPicker: MutableState<Boolean>,
    chatBgUri: MutableState<String?>,
    chatExportInProgress: MutableState<Boolean>,
    showScheduledMessagesDialog: MutableState<Boolean>,
    showHelpDialog: MutableState<Boolean>,
    showReportSheet: MutableState<Boolean>,
    onNavigateToVideoCall: () -> Unit
) {

    // Collected as Compose state, so the bar recomposes whenever a call arrives, changes or
    // clears.
    val incomingCall by viewModel.incomingCall.collectAsState()
    // Group calls match by group id; direct calls match by caller id and carry no group id.
    val isIncomingCallForThisChat = incomingCall?.let { ic ->
        if (isGroup) ic.groupId == chatId else ic.groupId == null && ic.callerId == chatId
    } == true
    if (isIncomingCallForThisChat && !isSelfChat) {
        // The safe call is still needed although the match implies a call exists, because Kotlin
        // cannot smart-cast a delegated property. The remembered lambda keeps one instance until
        // viewModel changes, so recomposition passes the indicator the same handler.
        RingingCallIndicator(
            callType = incomingCall?.callType ?: "VIDEO",
            onOpenIncomingCall = remember(viewModel) { { viewModel.openIncomingCall() } }
        )
    }
    if (!isIncomingCallForThisChat) {
        // The direct-call dropdown needs a loaded contact. While contact is null, no call button
        // is shown even for a one-to-one chat.
        if (!isGroup && !isSelfChat && contact != null) {
            CallDropdownTopBarAction(
                chatId = chatId,
                viewModel = viewModel,
                onAudioCall = remember(viewModel, chatId) { { viewModel.startVoiceCall(chatId) } },
                onVideoCall = remember(viewModel, chatId) { { viewModel.startVideoCall(chatId) } },
                onNavigateToVideoCall = onNavigateToVideoCall
            )
        }
        if (isGroup && !isSelfChat) {
            // Members are looked up by chat id. A group with no entry yet gets an empty list, so
            // its call dropdown is still shown, just with no members.
            val currentGroupMembers = groupMembersMap.value[chatId] ?: emptyList()
            GroupCallDropdownTopBarAction(
                chatId = chatId,
                groupName = groupName,
                viewModel = viewModel,
                members = currentGroupMembers,
                onNavigateToVideoCall = onNavigateToVideoCall
            )
        }
    }
    // Games are offered only in one-to-one chats with a loaded contact, which is the same
    // condition used for direct calls but checked regardless of an incoming call.
    if (!isGroup && !isSelfChat && contact != null) {
        IconButton(
            onClick = remember { { showGamePickerDialog.value = true } },
            content = { Icon(Icons.Default.SportsEsports, "Играть", tint = Color(0xFF4CAF50), modifier = Modifier.size(22.dp)) }
        )
    }
    // The button appears only when a session is active and its chat id equals this one. A session
    // running in another chat shows nothing here.
    if (listenTogetherActive.value && listenTogetherChatId.value == chatId) {
        // While paused, the icon's red alpha runs linearly from 1 to 0.1 over 500 ms and then
        // back, a one-second blink. While playing it is solid green. The transition is created in
        // both cases, and its value is simply unused when playing.
        IconButton(
            onClick = remember { { showListenTogetherPlayer.value = true } },
            content = { 
                val isPaused = !listenTogetherPlaying.value
                val infiniteTransition = rememberInfiniteTransition(label = "music_blink")
                val blinkAlpha by infiniteTransition.animateFloat(
                    initialValue = 1f,
                    targetValue = 0.1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(500, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "blink_alpha"
                )
                Icon(
                    Icons.Default.LibraryMusic, 
                    "Слушаем", 
                    tint = if (isPaused) Color.Red.copy(alpha = blinkAlpha) else Color(0xFF1DB954), 
                    modifier = Modifier.size(22.dp)
                ) 
            }
        )
    }
    // Opening sets the flag, and the DropdownMenu below reads the same flag as its expanded state,
    // so one MutableState drives both.
    IconButton(onClick = remember { { showChatMenu.value = true } }, content = { Icon(Icons.Default.MoreVert, "Chat-Menü") })
    // ChatMenuContent receives its arguments by position, and many are MutableState<Boolean>.
    // Reordering its parameters without updating this call would still compile but would wire
    // clicks to the wrong dialogs.
    DropdownMenu(
        expanded = showChatMenu.value,
        onDismissRequest = remember { { showChatMenu.value = false } },
        content = {
            ChatMenuContent(
                listenTogetherActive,
                listenTogetherChatId,
                chatId,
                listenTogetherPlaylist,
                savedListenTogetherChatId,
                savedListenTogetherPlaylist,
                viewModel,
                allChatMusicUrls,
                isGroup,
                isContactBlocked,
                amIBlockedByContact,
                chatBgPickerLauncher,
                title,
                chatExportLauncher,
                isSelfChat,
                showChatMenu,
                searchQuery,
                searchResultIndex,
                showSearch,
                showMediaGallery,
                showPinnedItemsDialog,
                showListenTogetherPlayer,
                showListenTogetherLibrary,
                showDetachedMusicPlayer,
                showListenTogetherSetup,
                showGroupEditScreen,
                showGroupCalendarSheet,
                showLumisPicker,
                chatBgUri,
                chatExportInProgress,
                showScheduledMessagesDialog,
                showHelpDialog,
                showGamePickerDialog,
                showReportSheet
            )
        }
    )
}
