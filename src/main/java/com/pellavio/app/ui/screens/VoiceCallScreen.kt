/*
 * Renders the full-screen voice call from the call flows of MainViewModel and passes the user's
 * taps back to the view model or its webRtcClient. VoiceCallScreen collects each flow as Compose
 * state, so any change to the call state, mute, speaker, recording, participants or emoji
 * recomposes the screen. Each tap changes a flow, and the screen redraws from it. callStateText
 * turns the call state and the elapsed seconds into the status line, and a status message from the
 * view model takes its place whenever it is non-null. The invite panel is driven only by local
 * state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.toggleCallRecording

/**
 * Sprachanruf mit [partnerId]: Profilbild, Name, Zustand bzw. Gesprächsdauer, weitere
 * Teilnehmer, und die Knöpfe Stumm, Lautsprecher, Teilnehmer hinzufügen und Auflegen.
 * Der Screen schließt sich, sobald der Anruf vorbei ist.
 */
@Composable
fun VoiceCallScreen(partnerId: String, viewModel: MainViewModel, onBack: () -> Unit) {
    // Reading through `by` delegates means only the parts of the layout that read a value
    // recompose when its flow emits, and collection lasts as long as the screen stays composed.
    val callState by viewModel.callState.collectAsState()
    val statusMessage by viewModel.callStatusMessage.collectAsState()
    val isMuted by viewModel.callIsMuted.collectAsState()
    val isSpeakerOn by viewModel.isSpeakerphoneOn.collectAsState()
    val participants by viewModel.additionalParticipants.collectAsState()
    val emoji by viewModel.incomingCallEmoji.collectAsState()
    val isRecording by viewModel.isCallRecording.collectAsState()
    val volumeTooLow by viewModel.callVolumeTooLow.collectAsState()
    val contact = rememberCallContact(viewModel, partnerId)
    // Only CONNECTED counts as connected. This single flag gates the duration timer, the record
    // button, the low-volume warning and the invite button, so CALLING, RINGING, IDLE and ENDED
    // all show the screen without them.
    val connected = callState == MainViewModel.CallState.CONNECTED
    // The seconds value is used only by the CONNECTED branch of callStateText. In every other
    // state it is ignored.
    val seconds = rememberCallSeconds(connected, viewModel.callConnectedAtMs)
    // Held with remember, so the flag survives recomposition but resets when the screen leaves
    // composition. The add-participant button sets it, and the panel's onDismiss clears it.
    var showInvite by remember { mutableStateOf(false) }

    // Both helpers are composed ahead of the layout, so they run on every composition no matter
    // what the Box below shows.
    LeaveWhenCallEnds(viewModel, onBack)
    RecordingConsentDialog(viewModel)

    // Box children draw in order, so the emoji, the control row and the invite panel each stack on
    // top of the column and of each other.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1E3B32), Color(0xFF0B1410))))
            .systemBarsPadding()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 64.dp, start = 24.dp, end = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Default.PhoneInTalk, contentDescription = null, tint = Color.White.copy(alpha = 0.7f))
                Text(stringResource(R.string.video_call_voice), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
                // The red marker follows the isRecording flow rather than the tap, so it appears
                // only once the view model reports that recording is on.
                if (isRecording) {
                    Icon(Icons.Default.FiberManualRecord, contentDescription = null, tint = Color(0xFFE53935))
                    Text("Aufnahme", color = Color(0xFFE53935), fontSize = 13.sp)
                }
                // Aufzeichnen erst im verbundenen Anruf.
                if (connected) IconButton(onClick = { viewModel.toggleCallRecording() }) { RecordIcon(isRecording) }
            }
            Spacer(Modifier.height(32.dp))
            CallAvatar(viewModel, contact?.profileImageUrl, 128.dp)
            Spacer(Modifier.height(20.dp))
            // The name falls back in this order: group call name, then contact display name, then
            // the raw id. For example, with no group name and no contact loaded, the id itself is
            // shown.
            Text(
                text = viewModel.activeGroupCallName ?: contact?.displayName ?: partnerId,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(8.dp))
            // A non-null statusMessage replaces the state text completely, which hides the running
            // call duration as well.
            Text(
                text = statusMessage ?: callStateText(callState, seconds),
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 16.sp
            )
            // A low volume reported before the call connects is never shown, because the warning
            // also requires connected.
            if (volumeTooLow && connected) {
                Spacer(Modifier.height(8.dp))
                Text("Anruflautstärke ist sehr leise", color = Color(0xFFFFB300), fontSize = 13.sp)
            }
            if (participants.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The values are listed in the map's iteration order. Keying by userId keeps
                    // each item's identity when participants join or leave, and the keys must be
                    // unique within the row.
                    items(participants.values.toList(), key = { it.userId }) { participant ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(64.dp)) {
                            CallAvatar(viewModel, participant.imageUrl, 48.dp)
                            Spacer(Modifier.height(4.dp))
                            Text(participant.username, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
        // The partner's reaction emoji is shown large for as long as the view model keeps it.
        emoji?.let {
            Text(it, fontSize = 96.sp, modifier = Modifier.align(Alignment.Center))
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 56.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The text names the action the tap will take, flipping with isMuted, and serves as
            // both the accessibility description and the visible label.
            val muteCd = stringResource(if (isMuted) R.string.video_call_unmute_cd else R.string.video_call_mute_cd)
            // The safe call makes the tap do nothing while webRtcClient is null. The button's
            // colours follow callIsMuted, not the tap itself.
            CallControlButton(
                icon = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                contentDescription = muteCd,
                label = muteCd,
                onClick = { viewModel.webRtcClient?.toggleMute() },
                background = if (isMuted) Color.White else Color.White.copy(alpha = 0.18f),
                tint = if (isMuted) Color.Black else Color.White
            )
            // The tap sends the negation of the last collected isSpeakerOn. The highlight changes
            // only after the isSpeakerphoneOn flow reports the new value.
            CallControlButton(
                icon = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Lautsprecher",
                label = "Lautsprecher",
                onClick = { viewModel.webRtcClient?.setSpeakerphoneOn(!isSpeakerOn) },
                background = if (isSpeakerOn) Color.White else Color.White.copy(alpha = 0.18f),
                tint = if (isSpeakerOn) Color.Black else Color.White
            )
            // Invites only make sense once the call is connected (see inviteToCall).
            CallControlButton(
                icon = Icons.Default.PersonAdd,
                contentDescription = stringResource(R.string.video_call_invite_participant_cd),
                label = stringResource(R.string.video_call_add_participant),
                onClick = { showInvite = true },
                enabled = connected
            )
            // Hang-up goes through the view model instead of webRtcClient. It has no label and no
            // enabled flag, so it stays tappable in every call state.
            CallControlButton(
                icon = Icons.Default.CallEnd,
                contentDescription = stringResource(R.string.video_call_hangup_cd),
                label = null,
                onClick = { viewModel.hangUpCall() },
                background = Color(0xFFE53935)
            )
        }
        // The panel is composed last and aligned to the bottom, so it covers the control row. The
        // current partner is excluded from the invite choices.
        if (showInvite) {
            CallInvitePanel(
                viewModel = viewModel,
                excludedUserId = partnerId,
                onDismiss = { showInvite = false },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/** Zustandszeile unter dem Namen; verbunden zeigt sie die Gesprächsdauer. */
@Composable
internal fun callStateText(state: MainViewModel.CallState, seconds: Int): String = when (state) {
    // callStateText is composable only because the connecting branch reads a string resource.
    // Because the when has no else branch, adding a CallState constant stops compilation until
    // this mapping handles it.
    MainViewModel.CallState.CONNECTED -> formatCallTime(seconds)
    MainViewModel.CallState.RINGING -> "Klingelt …"
    MainViewModel.CallState.ENDED -> "Anruf beendet"
    // CALLING and IDLE share the connecting text, so a call that has not started yet looks the
    // same as one being dialled.
    MainViewModel.CallState.CALLING, MainViewModel.CallState.IDLE -> stringResource(R.string.video_call_connecting)
}
