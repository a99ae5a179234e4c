/*
 * Shows a group's info as a full-width dialog over the chat and keeps all screen state here,
 * handing it to ChatGroupInfoScaffold, which changes it. Taps on a medium inside the content
 * arrive through mediaActionMessage or mediaActionUrl. An effect turns such a tap into a message,
 * opens pictures full screen, records the view and loads the viewers, which appear in a "Gesehen
 * von" dialog once the picture is closed. Choosing a member to remove sets memberToRemoveInfo and
 * opens a confirmation, where removing oneself calls onLeave instead of the server request.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadGroupMediaViews
import com.pellavio.app.ui.removeGroupMemberRequest
import kotlinx.coroutines.launch

/**
 * Group info over the chat ([ChatGroupInfoScaffold]): members, the group's media and its
 * appointments. Opening a medium records that it was seen and shows who has seen it; removing
 * oneself is leaving the group ([onLeave]).
 */
@Composable
internal fun ChatGroupInfoScreen(
    group: GroupEntity,
    myId: String,
    messages: List<MessageEntity>,
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    onLeave: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val groupId = group.groupId
    val myUser = viewModel.currentUser.collectAsState()
    val members = viewModel.groupMembers.collectAsState().value[groupId].orEmpty()
    val appointments = viewModel.appointments.collectAsState().value.values.filter { it.groupId == groupId }
    val mediaTabs = remember { CHAT_MEDIA_TABS.map { it.first } }
    // Rebuilt only when messages changes. Each tab maps to the messages whose mediaType is among
    // its types, newest first, and a tab with no matches still gets an empty list.
    val groupedMedia = remember(messages) {
        val newestFirst = messages.sortedByDescending { it.timestamp }
        CHAT_MEDIA_TABS.associate { (tab, types) -> tab to newestFirst.filter { it.mediaType in types } }
    }
    val mainTabs = remember { listOf("Mitglieder", "Medien", "Termine") }
    // The pager has one page per media tab.
    val pagerState = rememberPagerState { mediaTabs.size }
    val mainTab = remember { mutableIntStateOf(0) }
    val selectedMediaTab = remember { mutableIntStateOf(0) }
    val fullscreenImageUrl = remember { mutableStateOf<String?>(null) }
    val mediaActionMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val mediaActionUrl = remember { mutableStateOf("") }
    val memberToRemoveInfo = remember { mutableStateOf<com.pellavio.app.data.network.GroupMemberInfo?>(null) }
    val viewedMessage = remember { mutableStateOf<MessageEntity?>(null) }

    // Keyed on groupId, so appointments load again only for a different group.
    LaunchedEffect(groupId) { GroupInfoScreenLoadAppointments(viewModel, groupId)() }
    // A tapped medium is recorded as seen; a picture shows large, and its viewers are listed.
    LaunchedEffect(mediaActionMessage.value, mediaActionUrl.value) {
        val url = mediaActionUrl.value.takeIf { it.isNotEmpty() }
        // A URL tap is matched to the first message whose mediaUrl equals it or contains it, e.g.
        // a tapped "a.jpg" matches a stored "/media/a.jpg".
        val msg = mediaActionMessage.value ?: url?.let { u -> messages.firstOrNull { m -> m.mediaUrl == u || m.mediaUrl?.contains(u) == true } }
        // Reached with neither set after the reset below restarts the effect, so that rerun stops
        // here.
        if (msg == null && url == null) return@LaunchedEffect
        (url ?: msg?.mediaUrl?.takeIf { msg.mediaType == "image" })?.let { fullscreenImageUrl.value = viewModel.toAbsoluteUrl(it) }
        // Clearing both lets the same medium be tapped again. A URL tap always opens full screen,
        // but a message tap does so only for images.
        mediaActionMessage.value = null
        mediaActionUrl.value = ""
        // A URL that matched no message only shows the picture, with no view tracking.
        val messageId = msg?.messageId ?: return@LaunchedEffect
        // Clearing the tap above restarts this effect, so the requests run in the screen's scope.
        scope.launch {
            // Own media are not marked as viewed, but their viewers are still loaded.
            if (msg.senderId != myId) markGroupMediaViewed(messageId, viewModel, groupId)
            viewModel.loadGroupMediaViews(groupId, messageId)
            // Set after loading, so the dialog opens with the fetched list.
            viewedMessage.value = msg
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ChatGroupInfoScaffold(
            group, groupId, onDismiss, mediaTabs, pagerState, members, myUser, viewModel, appointments,
            fullscreenImageUrl, mainTab, mainTabs, selectedMediaTab, groupedMedia, mediaActionMessage,
            mediaActionUrl, memberToRemoveInfo,
        )
        // Drawn after the scaffold inside the same dialog, so the picture lies on top of it.
        fullscreenImageUrl.value?.let { GroupInfoFullscreenImage(fullscreenImageUrl, it) }
    }

    // The viewers dialog waits until the full-screen picture is closed.
    viewedMessage.value?.takeIf { fullscreenImageUrl.value == null }?.let {
        val views = viewModel.groupMediaViews.collectAsState().value.filter { v -> v.userId != myId }
        AlertDialog(
            onDismissRequest = { viewedMessage.value = null },
            title = { Text("Gesehen von") },
            text = {
                Column {
                    if (views.isEmpty()) Text("Noch von niemandem")
                    // Each name falls back to the member list's name, then to the raw userId.
                    views.forEach { v -> Text(v.name ?: members.firstOrNull { m -> m.userId == v.userId }?.name ?: v.userId) }
                }
            },
            confirmButton = { TextButton(onClick = { viewedMessage.value = null }) { Text("Schließen") } },
        )
    }

    // Confirming clears the state first, so the dialog closes before leaving or removing.
    memberToRemoveInfo.value?.let { member ->
        val isMe = member.userId == myId
        AlertDialog(
            onDismissRequest = { memberToRemoveInfo.value = null },
            title = { Text(if (isMe) "Gruppe verlassen?" else "Mitglied entfernen?") },
            text = { Text(if (isMe) "Du erhältst keine Nachrichten aus \"${group.name}\" mehr." else "${member.name ?: member.fakeNumber ?: member.userId} wird aus der Gruppe entfernt.") },
            confirmButton = {
                TextButton(onClick = {
                    memberToRemoveInfo.value = null
                    if (isMe) onLeave() else scope.launch { viewModel.removeGroupMemberRequest(groupId, member.userId) }
                }) { ChatScreenTextButtonLabel(isSelfTarget = isMe) }
            },
            dismissButton = { TextButton(onClick = { memberToRemoveInfo.value = null }) { Text("Abbrechen") } },
        )
    }
}
