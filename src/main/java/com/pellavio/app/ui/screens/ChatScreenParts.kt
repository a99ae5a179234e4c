package com.pellavio.app.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.data.webrtc.WebRTCDataChannelManager
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadGroupMembers
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// Small parts of the chat screen that its part files call by name.

/** Blue check after a verified name. */
@Composable
internal fun VerifiedBadge() {
    Icon(Icons.Default.Verified, contentDescription = "Verifiziert", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
}

/**
 * "P2P" badge while a direct data channel to the partner is up (green) or being set up (grey,
 * blinking). Groups, the self chat and chats without a channel show nothing.
 */
@Composable
internal fun P2pStatusBadge(viewModel: MainViewModel, chatId: String, isGroup: Boolean, isSelfChat: Boolean, p2pState: WebRTCDataChannelManager.P2PState) {
    if (isGroup || isSelfChat) return
    if (p2pState != WebRTCDataChannelManager.P2PState.CONNECTED && p2pState != WebRTCDataChannelManager.P2PState.CONNECTING) return
    val disabled = viewModel.p2pPartnerDisabled.collectAsState().value[chatId] == true
    if (disabled) return
    val connected = p2pState == WebRTCDataChannelManager.P2PState.CONNECTED
    val blink = rememberInfiniteTransition(label = "p2p").animateFloat(1f, 0.3f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "p2pAlpha")
    Spacer(Modifier.width(6.dp))
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = if (connected) Color(0xFF2E7D32) else Color.Gray,
        modifier = if (connected) Modifier else Modifier.alpha(blink.value)
    ) {
        Text("P2P", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp))
    }
}

/** "tippt…" with animated dots, in the chat header. */
@Composable
internal fun TypingIndicatorText() {
    val t = rememberInfiniteTransition(label = "typingText")
    val phase by t.animateFloat(0f, 3.99f, infiniteRepeatable(tween(1200)), label = "typingPhase")
    Text("tippt" + ".".repeat(phase.toInt().coerceIn(1, 3)), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
}

/** Bubble with three bouncing dots (and the typer's avatar in groups) at the end of the list. */
@Composable
internal fun TypingIndicatorContent(typingProfileImageUrl: String?) {
    val t = rememberInfiniteTransition(label = "typingDots")
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (typingProfileImageUrl != null) {
            AsyncImage(typingProfileImageUrl, null, Modifier.size(24.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(6.dp))
        }
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            TypingBubbleDots(t)
        }
    }
}

/** Call button of a direct chat with a choice of voice or video call. */
@Composable
internal fun CallDropdownTopBarAction(
    chatId: String,
    viewModel: MainViewModel,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit,
    onNavigateToVideoCall: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val busy = viewModel.activeCallPartnerId.collectAsState().value
    Box {
        IconButton(onClick = {
            // A running call with this partner is reopened instead of starting another.
            if (busy == chatId) onNavigateToVideoCall() else open = true
        }) {
            Icon(if (busy == chatId) Icons.Default.CallEnd else Icons.Default.Call, "Anrufen", tint = if (busy == chatId) Color(0xFF4CAF50) else LocalContentColorOrDefault())
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("Sprachanruf") }, leadingIcon = { Icon(Icons.Default.Phone, null) }, onClick = { open = false; onAudioCall() })
            DropdownMenuItem(text = { Text("Videoanruf") }, leadingIcon = { Icon(Icons.Default.Videocam, null) }, onClick = { open = false; onVideoCall() })
        }
    }
}

@Composable
private fun LocalContentColorOrDefault(): Color = androidx.compose.material3.LocalContentColor.current

/**
 * Call button of a group: lists the members; the call starts with the chosen member, the call
 * screen can then invite the others.
 */
@Composable
internal fun GroupCallDropdownTopBarAction(
    chatId: String,
    groupName: String,
    viewModel: MainViewModel,
    members: List<GroupMemberInfo>,
    onNavigateToVideoCall: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val myId = viewModel.myId
    val others = members.filter { it.userId != myId }
    Box {
        IconButton(onClick = {
            if (others.isEmpty()) viewModel.viewModelScope.launch { viewModel.loadGroupMembers(chatId) }
            open = true
        }) { Icon(Icons.Default.Group, "Gruppenanruf") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text("Anruf in $groupName", fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            if (others.isEmpty()) {
                DropdownMenuItem(text = { Text("Mitglieder werden geladen …") }, onClick = {}, enabled = false)
            }
            others.forEach { m ->
                DropdownMenuItem(
                    text = { Text(m.name ?: m.fakeNumber ?: m.userId) },
                    leadingIcon = { Icon(Icons.Default.Videocam, null) },
                    onClick = {
                        open = false
                        viewModel.startVideoCall(m.userId)
                        onNavigateToVideoCall()
                    }
                )
            }
        }
    }
}

/** Label of the export menu entry; shows a spinner while an export runs. */
@Composable
internal fun ChatExportProgressContent(chatExportInProgress: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(if (chatExportInProgress.value) "Exportiere …" else "Chat exportieren")
        if (chatExportInProgress.value) {
            Spacer(Modifier.width(8.dp))
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
        }
    }
}

/**
 * The chat menu in the order the top bar hands its arguments over; it shows
 * [ChatScreenMenuContent].
 */
@Composable
internal fun ColumnScope.ChatMenuContent(
    listenTogetherActive: State<Boolean>,
    listenTogetherChatId: State<String?>,
    chatId: String,
    listenTogetherPlaylist: State<List<MainViewModel.ListenTogetherTrack>>,
    savedListenTogetherChatId: State<String?>,
    savedListenTogetherPlaylist: State<List<MainViewModel.ListenTogetherTrack>>,
    viewModel: MainViewModel,
    allChatMusicUrls: List<String>,
    isGroup: Boolean,
    isContactBlocked: Boolean,
    amIBlockedByContact: Boolean,
    chatBgPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    title: String,
    chatExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    isSelfChat: Boolean,
    showChatMenu: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    searchResultIndex: MutableIntState,
    showSearch: MutableState<Boolean>,
    showMediaGallery: MutableState<Boolean>,
    showPinnedItemsDialog: MutableState<Boolean>,
    showListenTogetherPlayer: MutableState<Boolean>,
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
    showGamePickerDialog: MutableState<Boolean>,
    showReportSheet: MutableState<Boolean>,
) {
    ChatScreenMenuContent(
        chatId = chatId, viewModel = viewModel, title = title, isGroup = isGroup, isSelfChat = isSelfChat,
        showChatMenu = showChatMenu, searchQuery = searchQuery, searchResultIndex = searchResultIndex,
        showSearch = showSearch, showMediaGallery = showMediaGallery, showPinnedItemsDialog = showPinnedItemsDialog,
        showListenTogetherPlayer = showListenTogetherPlayer, showListenTogetherLibrary = showListenTogetherLibrary,
        showDetachedMusicPlayer = showDetachedMusicPlayer, showListenTogetherSetup = showListenTogetherSetup,
        showGroupEditScreen = showGroupEditScreen, showGroupCalendarSheet = showGroupCalendarSheet,
        showLumisPicker = showLumisPicker, chatBgUri = chatBgUri, chatBgPickerLauncher = chatBgPickerLauncher,
        chatExportInProgress = chatExportInProgress, chatExportLauncher = chatExportLauncher,
        allChatMusicUrls = allChatMusicUrls, isContactBlocked = isContactBlocked, amIBlockedByContact = amIBlockedByContact,
        showScheduledMessagesDialog = showScheduledMessagesDialog, showHelpDialog = showHelpDialog,
        listenTogetherActive = listenTogetherActive, listenTogetherChatId = listenTogetherChatId,
        listenTogetherPlaylist = listenTogetherPlaylist, savedListenTogetherChatId = savedListenTogetherChatId,
        savedListenTogetherPlaylist = savedListenTogetherPlaylist, showGamePickerDialog = showGamePickerDialog,
        showReportSheet = showReportSheet
    )
}

/**
 * Location part of the attach sheet: send the current position (as a text with a map link) or
 * open the live map. [onReverseGeocode] turns the position into an address for the text.
 */
@SuppressLint("MissingPermission")
@Composable
internal fun AttachLocationSubMenu(
    context: Context,
    chatId: String,
    onBack: () -> Unit,
    onSendLocation: (String) -> Unit,
    onOpenLiveMaps: () -> Unit,
    onReverseGeocode: suspend (Double, Double) -> String,
) {
    val scope = rememberCoroutineScope()
    var locating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
            Text("Standort", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        ListItem(
            headlineContent = { Text("Aktuellen Standort senden") },
            supportingContent = { Text(error ?: if (locating) "Standort wird ermittelt …" else "Einmalig, mit Kartenlink") },
            leadingContent = { if (locating) CircularProgressIndicator(Modifier.size(24.dp)) else Icon(Icons.Default.MyLocation, null) },
            modifier = Modifier.clickable(enabled = !locating) {
                locating = true
                error = null
                scope.launch {
                    val loc = lastKnownLocation(context)
                    if (loc == null) {
                        locating = false
                        error = "Kein Standort verfügbar"
                        return@launch
                    }
                    val address = try { onReverseGeocode(loc.latitude, loc.longitude) } catch (e: CancellationException) { throw e } catch (_: Exception) { "" }
                    locating = false
                    val link = "https://www.openstreetmap.org/?mlat=${loc.latitude}&mlon=${loc.longitude}#map=17/${loc.latitude}/${loc.longitude}"
                    onSendLocation(listOf("📍 ${address.ifBlank { "Mein Standort" }}", link).joinToString("\n"))
                }
            }
        )
        ListItem(
            headlineContent = { Text("Live-Standort teilen") },
            supportingContent = { Text("Karte mit den Standorten im Chat") },
            leadingContent = { Icon(Icons.Default.Map, null) },
            modifier = Modifier.clickable(onClick = onOpenLiveMaps)
        )
    }
}

/** The freshest last-known position of GPS or network; null without one. */
@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Location? {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    return try {
        lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (_: SecurityException) { null }
}

