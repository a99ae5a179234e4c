package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.ui.MainViewModel

/**
 * Full-screen profile of a group member with the media the member sent to the group ([messages]
 * are the group's messages). A picture opens large; other media open in their own player.
 */
@Composable
internal fun GroupMemberProfileDialog(
    userId: String,
    member: GroupMemberInfo?,
    messages: List<MessageEntity>,
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
) {
    val tabs = remember { CHAT_MEDIA_TABS.map { it.first } }
    val groupedMedia = remember(messages, userId) {
        // The server's media carry relative URLs (a multi-picture message keeps its JSON list).
        val own = messages.filter { it.senderId == userId }.sortedByDescending { it.timestamp }
            .map { m -> if (m.mediaType == "multi_image" || m.mediaUrl == null) m else m.copy(mediaUrl = viewModel.toAbsoluteUrl(m.mediaUrl)) }
        CHAT_MEDIA_TABS.associate { (tab, types) -> tab to own.filter { it.mediaType in types } }
    }
    val pagerState = rememberPagerState { tabs.size }
    val selectedTab = remember { mutableIntStateOf(0) }
    val showEnlargedAvatar = remember { mutableStateOf(false) }
    val mediaActionMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val mediaActionUrl = remember { mutableStateOf<String?>(null) }
    val fullscreenImageUrl = remember { mutableStateOf<String?>(null) }
    val avatarUrl = member?.profileImageUrl?.takeIf { it.isNotBlank() }?.let { viewModel.toAbsoluteUrl(it) }
    val displayName = member?.name ?: member?.fakeNumber ?: userId

    // A tapped picture (or sticker) shows large; a message's own media opens by its kind.
    LaunchedEffect(mediaActionUrl.value, mediaActionMessage.value, showEnlargedAvatar.value) {
        mediaActionUrl.value?.let { url -> fullscreenImageUrl.value = viewModel.toAbsoluteUrl(url) }
        mediaActionMessage.value?.mediaUrl?.takeIf { mediaActionMessage.value?.mediaType == "image" }?.let { fullscreenImageUrl.value = viewModel.toAbsoluteUrl(it) }
        if (showEnlargedAvatar.value && avatarUrl != null) fullscreenImageUrl.value = avatarUrl
        mediaActionUrl.value = null
        mediaActionMessage.value = null
        showEnlargedAvatar.value = false
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        GroupMemberProfileDialogScaffold(
            displayName, onDismiss, tabs, pagerState, avatarUrl, member, showEnlargedAvatar, selectedTab,
            groupedMedia, viewModel, mediaActionMessage, mediaActionUrl,
        )()
        fullscreenImageUrl.value?.let { GroupMemberProfileDialogFullscreen(fullscreenImageUrl, it)() }
    }
}
