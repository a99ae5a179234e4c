package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.webrtc.VirtualBackgroundMode
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.answerCallRecordingRequest
import com.pellavio.app.ui.cleanupCall
import com.pellavio.app.ui.insertCallNoAnswerLog
import com.pellavio.app.ui.resetCallStateAfterDelay
import com.pellavio.app.ui.stopCallRecordingForCleanup
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Gemeinsame Teile des Sprach- und des Videoanruf-Screens.

/**
 * Legt den laufenden Anruf auf: Partner und eingeladene Teilnehmer bekommen "call_end", alle
 * Verbindungen werden geschlossen, eine laufende Aufzeichnung wird abgeschlossen und der
 * Anruf-Zustand zurückgesetzt.
 */
internal fun MainViewModel.hangUpCall() {
    callTimeoutJob?.cancel()
    callTimeoutJob = null
    _activeCallPartnerId.value?.let { webSocketManager.sendMessage("call_end", it, emptyMap()) }
    // cancelInvite sends call_end to the invitee and drops it from the participant list.
    additionalWebRtcClients.keys.toList().forEach { cancelInvite(it) }
    releaseRingback(RINGBACK_PRIMARY)
    if (isScreenSharing.value) onStopScreenShare()
    // Cleared before dispose, so the client's own ENDED state is ignored by its collector.
    val client = webRtcClient
    webRtcClient = null
    client?.dispose()
    _remoteVideoTrack.value = null
    _localVideoTrack.value = null
    _callState.value = MainViewModel.CallState.ENDED
    finishEndedCall()
    viewModelScope.launch {
        cleanupCall()
        resetCallStateAfterDelay()
    }
}

/**
 * Räumt nach einem beendeten Anruf auf (egal welche Seite aufgelegt hat): ein Gespräch, das
 * verbunden war, kommt mit seiner Dauer ins Anrufprotokoll, und der Partner wird vergessen, damit
 * ein neuer Anruf mit ihm wieder auf den Anruf-Screen führt.
 */
internal fun MainViewModel.finishEndedCall() {
    val partnerId = _activeCallPartnerId.value
    val me = currentUser.value?.userId
    if (partnerId != null && me != null && callEverConnected) {
        val json = JSONObject().put("type", "ended")
            .put("duration", ((System.currentTimeMillis() - callConnectedAtMs) / 1000).toInt())
            .put("call_type", activeCallType.value).toString()
        insertCallNoAnswerLog(partnerId, if (callIsOutgoing) me else partnerId, callIsOutgoing, me, json)
    }
    _activeCallPartnerId.value = null
    pendingRemoteIceCandidates.clear()
    _isCallRecording.value = false
    _recordingConsentPending.value = false
    recordingConsentGiven = false
    _virtualBackgroundMode.value = VirtualBackgroundMode.NONE
    val recordingId = activeRecordingId
    val publisher = whipPublisher
    activeRecordingId = null
    whipPublisher = null
    viewModelScope.launch {
        publisher?.stop()
        if (recordingId != null && isRecordingStarter) {
            stopCallRecordingForCleanup(recordingId, ((System.currentTimeMillis() - recordingStartMs) / 1000).toInt())
        }
    }
}

/** Fragt, solange die Aufzeichnungs-Anfrage des Partners offen ist, nach der Zustimmung. */
@Composable
internal fun RecordingConsentDialog(viewModel: MainViewModel) {
    val pending by viewModel.recordingConsentPending.collectAsState()
    if (!pending) return
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Anruf aufzeichnen?") },
        text = { Text("Dein Gesprächspartner möchte diesen Anruf aufzeichnen.") },
        confirmButton = { TextButton(onClick = { viewModel.answerCallRecordingRequest(true) }) { Text("Zustimmen") } },
        dismissButton = { TextButton(onClick = { viewModel.answerCallRecordingRequest(false) }) { Text("Ablehnen") } },
    )
}

/** Der Kontakt zur Partner-Id, sobald die Kontaktliste geladen ist (sonst null). */
@Composable
internal fun rememberCallContact(viewModel: MainViewModel, partnerId: String): ContactEntity? {
    val contacts by viewModel.contacts.collectAsState(initial = emptyList())
    return remember(contacts, partnerId) { contacts.firstOrNull { it.userId == partnerId } }
}

/**
 * Gesprächsdauer in Sekunden seit [connectedAtMs]; zählt, solange [connected] gilt, und bleibt danach stehen.
 */
@Composable
internal fun rememberCallSeconds(connected: Boolean, connectedAtMs: Long): Int {
    var seconds by remember { mutableIntStateOf(if (connected) ((System.currentTimeMillis() - connectedAtMs) / 1000).toInt() else 0) }
    LaunchedEffect(connected) {
        while (connected) {
            delay(1000)
            seconds++
        }
    }
    return seconds
}

/** "m:ss", ab einer Stunde "h:mm:ss". */
internal fun formatCallTime(totalSeconds: Int): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Verlässt den Anruf-Screen, sobald der Anruf vorbei ist: nach ENDED, oder wenn ein Anruf lief
 * und der Zustand wieder IDLE ist. Beim Annehmen ist der Zustand anfangs noch IDLE, das zählt
 * nicht.
 */
@Composable
internal fun LeaveWhenCallEnds(viewModel: MainViewModel, onBack: () -> Unit) {
    val callState by viewModel.callState.collectAsState()
    var wasActive by remember { mutableStateOf(false) }
    if (callState == MainViewModel.CallState.CALLING || callState == MainViewModel.CallState.RINGING ||
        callState == MainViewModel.CallState.CONNECTED
    ) wasActive = true
    val ended = callState == MainViewModel.CallState.ENDED ||
        (wasActive && callState == MainViewModel.CallState.IDLE)
    LaunchedEffect(ended) {
        if (ended) {
            // The partner id is still set when the other side hung up.
            if (viewModel.activeCallPartnerId.value != null) viewModel.finishEndedCall()
            // Long enough to read the last status line ("Besetzt", "Verbindung abgebrochen").
            delay(1500)
            onBack()
        }
    }
}

/** Rundes Profilbild, ohne Bild ein Personen-Symbol. Relative Pfade kommen vom Server. */
@Composable
internal fun CallAvatar(viewModel: MainViewModel, imageUrl: String?, size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.DarkGray),
        contentAlignment = Alignment.Center
    ) {
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = viewModel.toAbsoluteUrl(imageUrl),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(size / 2), tint = Color.White)
        }
    }
}

/** Runder Knopf der Anruf-Leiste mit Beschriftung darunter. */
@Composable
internal fun CallControlButton(
    icon: ImageVector,
    contentDescription: String,
    label: String?,
    onClick: () -> Unit,
    background: Color = Color.White.copy(alpha = 0.18f),
    tint: Color = Color.White,
    size: Dp = 60.dp,
    enabled: Boolean = true
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(background)
        ) {
            Icon(icon, contentDescription = contentDescription, tint = if (enabled) tint else tint.copy(alpha = 0.4f))
        }
        if (label != null) Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
    }
}
