/*
 * Renders an ongoing video call from the view model's call flows. One entry, chosen through
 * mainParticipantId, fills the screen. Every other entry goes into a draggable column of tiles,
 * whose position lives in two Animatables clamped to bounds that change with the controls'
 * visibility. Shared MutableState objects (controlsVisible, pillBounds, mainParticipantId,
 * interactionTick) are handed to pointer handlers that write them. Each touch bumps the tick,
 * which restarts a five-second timer that hides the top bar and control pill. CallTile draws video
 * through a SurfaceViewRenderer or falls back to avatar and name, and CallInvitePanel lists
 * contacts that can be added to the call.
 */
package com.pellavio.app.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pellavio.app.R
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.cycleVirtualBackground
import com.pellavio.app.ui.inviteToCall
import com.pellavio.app.ui.toggleCallRecording
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import kotlin.math.roundToInt

/**
 * Tile size, gap between stacked tiles and minimum distance from the screen sides; used for layout
 * and for the drag bounds below.
 */
private val PIP_WIDTH = 104.dp
private val PIP_HEIGHT = 148.dp
private val PIP_GAP = 8.dp
private val EDGE = 12.dp

/**
 * Videoanruf mit [partnerId]. Ein Teilnehmer füllt den Bildschirm, die anderen (auch das eigene
 * Bild) liegen als verschiebbare Kacheln darüber; Tippen auf eine Kachel holt sie nach vorn.
 * Die Bedienleiste blendet sich nach einigen Sekunden ohne Berührung aus.
 * [onToggleScreenShare] startet bzw. beendet die Bildschirmfreigabe.
 */
@Composable
fun VideoCallScreen(
    partnerId: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onToggleScreenShare: () -> Unit
) {
    val callState by viewModel.callState.collectAsState()
    val statusMessage by viewModel.callStatusMessage.collectAsState()
    val isMuted by viewModel.callIsMuted.collectAsState()
    val isSpeakerOn by viewModel.isSpeakerphoneOn.collectAsState()
    val isFrontCamera by viewModel.isUsingFrontCamera.collectAsState()
    val isScreenSharing by viewModel.isScreenSharing.collectAsState()
    val localVideoCapable by viewModel.localVideoCapable.collectAsState()
    val localTrack by viewModel.localVideoTrack.collectAsState()
    val remoteTrack by viewModel.remoteVideoTrack.collectAsState()
    val eglContext by viewModel.eglBaseContext.collectAsState()
    val participants by viewModel.additionalParticipants.collectAsState()
    val emoji by viewModel.incomingCallEmoji.collectAsState()
    val isRecording by viewModel.isCallRecording.collectAsState()
    val virtualBackground by viewModel.virtualBackgroundMode.collectAsState()
    val contact = rememberCallContact(viewModel, partnerId)
    val connected = callState == MainViewModel.CallState.CONNECTED
    // Elapsed seconds from rememberCallSeconds, given the connected flag and the connect
    // timestamp; they feed the status line when no status message is set.
    val seconds = rememberCallSeconds(connected, viewModel.callConnectedAtMs)

    // These states are passed as MutableState objects to the tap and drag handlers, which write
    // them directly. pillBounds is filled from the control pill's layout position.
    val controlsVisible = remember { mutableStateOf(true) }
    val pillBounds = remember { mutableStateOf<Rect?>(null) }
    // null: the partner fills the screen; "local": the own picture; otherwise a participant's id.
    val mainParticipantId = remember { mutableStateOf<String?>(null) }
    // Bumped by every touch; the parts take it as a MutableState<Int>.
    val interactionTick = remember { mutableStateOf(0) }
    // While the invite panel is open, the hide timer is not started, so the controls stay visible.
    var showInvite by remember { mutableStateOf(false) }

    // LeaveWhenCallEnds receives onBack; both composables are part of every composition of this
    // screen.
    LeaveWhenCallEnds(viewModel, onBack)
    RecordingConsentDialog(viewModel)

    // The screen stays on for the whole call.
    val window = (LocalContext.current as? Activity)?.window
    // Keyed on the window, so the flag is added once per window. The cleanup is built by
    // ActiveVideoCallDisposable from the same window.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ActiveVideoCallDisposable(window)
    }
    // A participant that left can no longer be the main picture.
    if (mainParticipantId.value.let { it != null && it != "local" && it !in participants }) mainParticipantId.value = null
    // Controls hide after five quiet seconds once connected; every touch restarts the wait.
    LaunchedEffect(controlsVisible.value, interactionTick.value, connected, showInvite) {
        // The effect is cancelled and restarted whenever any key changes. For example, a touch at
        // 3 s bumps interactionTick, so the controls hide 5 s after that touch, at 8 s; hiding
        // sets the key to false, so no further wait starts.
        if (controlsVisible.value && connected && !showInvite) {
            delay(5000)
            controlsVisible.value = false
        }
    }

    // The group call name wins over the contact's display name, which wins over the raw partner
    // id.
    val partnerName = viewModel.activeGroupCallName ?: contact?.displayName ?: partnerId
    val you = stringResource(R.string.video_call_you)
    // The own entry gets no track when local video is not possible, so CallTile shows the profile
    // image instead.
    val localEntry = PipEntry("local", localTrack.takeIf { localVideoCapable }, true, viewModel.currentUser.value?.profileImageUrl, you)
    val remoteEntry = PipEntry("remote", remoteTrack, false, contact?.profileImageUrl, contact?.displayName ?: partnerId)
    val participantEntries = participants.values.map { PipEntry(it.userId, it.videoTrack, false, it.imageUrl, it.username) }
    // An id with no matching participant entry falls back to the partner's entry.
    val mainEntry = when (val id = mainParticipantId.value) {
        null -> remoteEntry
        "local" -> localEntry
        else -> participantEntries.firstOrNull { it.id == id } ?: remoteEntry
    }
    // Every entry except the main one becomes a tile, ordered own picture, partner, then
    // participants. With only the partner and self in the call, exactly one tile remains.
    val pipEntries = (listOf(localEntry, remoteEntry) + participantEntries).filter { it.id != mainEntry.id }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // Keyed on Unit, so this loop lives as long as the box and only bumps
                // interactionTick on touches.
                val loop = ActiveVideoCallInteractionLoop(interactionTick)
                awaitPointerEventScope { with(loop) { this@awaitPointerEventScope.invoke() } }
            }
            .pointerInput(participants) {
                // Restarted when participants change, so the tap handler always works on the
                // current map.
                ActiveVideoCallTapHandler(participants, controlsVisible, pillBounds, mainParticipantId, interactionTick)(this)
            }
    ) {
        // The main picture is mirrored only for the own front-camera image, and never while the
        // screen is shared.
        CallTile(
            entry = mainEntry,
            eglContext = eglContext,
            mirror = mainEntry.isLocal && isFrontCamera && !isScreenSharing,
            overlay = false,
            viewModel = viewModel,
            modifier = Modifier.fillMaxSize()
        )

        // ── Draggable tiles ────────────────────────────────────────────────
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // Height of the whole tile column. For 3 tiles it is 3 × 148 + 2 × 8 = 460 dp.
        // coerceAtLeast keeps the gap term at zero when there are no tiles.
        val stackHeightPx = with(density) { (PIP_HEIGHT * pipEntries.size + PIP_GAP * (pipEntries.size - 1).coerceAtLeast(0)).toPx() }
        val minXPx = with(density) { EDGE.toPx() }
        // Right-most x for the column's left edge. On a screen narrower than a tile plus both
        // edges, it collapses to minXPx.
        val maxXPx = (widthPx - with(density) { (PIP_WIDTH + EDGE).toPx() }).coerceAtLeast(minXPx)
        // With the controls shown the tiles keep clear of the top bar and the control pill.
        val minYPx = with(density) { (if (controlsVisible.value) 96.dp else 40.dp).toPx() }
        // Lowest y that keeps the whole column above the bottom margin. For example, with an 800
        // dp screen, 3 tiles and controls shown, it is 800 − 460 − 150 = 190 dp, against a minY of
        // 96 dp. A column taller than the space pins maxY to minY.
        val maxYPx = (heightPx - stackHeightPx - with(density) { (if (controlsVisible.value) 150.dp else 40.dp).toPx() }).coerceAtLeast(minYPx)
        // Float.MAX_VALUE marks the column as not yet placed; nothing is drawn until the first
        // effect snaps it to the top right.
        val offsetX = remember { Animatable(Float.MAX_VALUE) }
        val offsetY = remember { Animatable(0f) }
        val coroutineScope = rememberCoroutineScope()
        // Keyed on maxXPx. On the first run it places the column; on a later width change, such as
        // rotation, it runs PipSnapAnimation with the new right bound.
        LaunchedEffect(maxXPx) {
            // First placement: top right.
            if (offsetX.value == Float.MAX_VALUE) {
                offsetX.snapTo(maxXPx)
                offsetY.snapTo(minYPx)
            } else {
                PipSnapAnimation(offsetX, maxXPx)(this)
            }
        }
        // Runs whenever the vertical bounds change, for example when hiding the controls lowers
        // minY from 96 dp to 40 dp; the current y is animated to its clamped value.
        LaunchedEffect(minYPx, maxYPx) {
            PipSnapYAnimation(offsetY, offsetY.value.coerceIn(minYPx, maxYPx))(this)
        }
        // Only acts once the column is placed and x lies outside the range, so the first-placement
        // marker is never animated.
        LaunchedEffect(minXPx, maxXPx) {
            if (offsetX.value != Float.MAX_VALUE && offsetX.value !in minXPx..maxXPx) {
                PipSnapXAnimation(offsetX, offsetX.value.coerceIn(minXPx, maxXPx))(this)
            }
        }
        // Skipped when there are no other entries and until the first placement, so no frame draws
        // the column at Float.MAX_VALUE.
        if (pipEntries.isNotEmpty() && offsetX.value != Float.MAX_VALUE) {
            // The offset lambda reads the Animatables during layout, so moving the column needs no
            // recomposition. The drag handler restarts whenever any bound changes and receives all
            // bounds plus controlsVisible.
            Column(
                modifier = Modifier
                    .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
                    .pointerInput(minXPx, maxXPx, minYPx, maxYPx, block = PipDragHandler(coroutineScope, offsetX, minXPx, maxXPx, offsetY, minYPx, maxYPx, controlsVisible)),
                verticalArrangement = Arrangement.spacedBy(PIP_GAP)
            ) {
                // Each tile's tap handler is keyed on its id and gets mainParticipantId, so it can
                // bring that entry to the main view.
                pipEntries.forEach { entry ->
                    CallTile(
                        entry = entry,
                        eglContext = eglContext,
                        mirror = entry.isLocal && isFrontCamera && !isScreenSharing,
                        overlay = true,
                        viewModel = viewModel,
                        modifier = Modifier
                            .size(PIP_WIDTH, PIP_HEIGHT)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.DarkGray)
                            .pointerInput(entry.id) { PipEntryTapHandler(entry, mainParticipantId, controlsVisible)(this) }
                    )
                }
            }
        }

        // An incoming call emoji, when set, is drawn large and centred over the video.
        emoji?.let { Text(it, fontSize = 96.sp, modifier = Modifier.align(Alignment.Center)) }

        // ── Top bar ─────────────────────────────────────────────────────────
        AnimatedVisibility(
            visible = controlsVisible.value,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.TopCenter)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .systemBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Leaves the screen; the call goes on.
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = stringResource(R.string.video_call_collapse_cd), tint = Color.White)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(partnerName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A status message overrides the text that callStateText builds from the call
                    // state and the elapsed seconds.
                    Text(statusMessage ?: callStateText(callState, seconds), color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
                }
                if (isRecording) {
                    Icon(Icons.Default.FiberManualRecord, contentDescription = null, tint = Color(0xFFE53935), modifier = Modifier.size(14.dp))
                    Spacer(Modifier.size(4.dp))
                    Text("REC", color = Color(0xFFE53935), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.size(8.dp))
                }
                IconButton(onClick = { viewModel.cycleVirtualBackground() }) { VirtualBackgroundIcon(virtualBackground) }
                // Recording can only be toggled once connected, while the REC marker shows
                // whenever isCallRecording is true.
                if (connected) IconButton(onClick = { viewModel.toggleCallRecording() }) { RecordIcon(isRecording) }
            }
        }

        // ── Control pill ────────────────────────────────────────────────────
        AnimatedVisibility(
            visible = controlsVisible.value,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .onGloballyPositioned { pillBounds.value = it.boundsInParent() }
        ) {
            // The bounds written to pillBounds are those of the surrounding AnimatedVisibility in
            // the box's coordinates, and the tap handler uses them.
            Row(
                modifier = Modifier
                    .systemBarsPadding()
                    .padding(bottom = 24.dp)
                    .clip(RoundedCornerShape(40.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // webRtcClient may be null; the safe call then makes the button do nothing, as
                // with the camera and speaker buttons.
                CallControlButton(
                    icon = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                    contentDescription = stringResource(if (isMuted) R.string.video_call_unmute_cd else R.string.video_call_mute_cd),
                    label = null,
                    onClick = { viewModel.webRtcClient?.toggleMute() },
                    background = if (isMuted) Color.White else Color.White.copy(alpha = 0.18f),
                    tint = if (isMuted) Color.Black else Color.White,
                    size = 48.dp
                )
                // Disabled without local video and while the screen is shared.
                CallControlButton(
                    icon = Icons.Default.Cameraswitch,
                    contentDescription = stringResource(R.string.video_call_switch_camera_cd),
                    label = null,
                    onClick = { viewModel.webRtcClient?.switchCamera() },
                    size = 48.dp,
                    enabled = localVideoCapable && !isScreenSharing
                )
                CallControlButton(
                    icon = if (isScreenSharing) Icons.AutoMirrored.Filled.StopScreenShare else Icons.AutoMirrored.Filled.ScreenShare,
                    contentDescription = stringResource(R.string.video_call_share_screen_cd),
                    label = null,
                    onClick = onToggleScreenShare,
                    background = if (isScreenSharing) Color.White else Color.White.copy(alpha = 0.18f),
                    tint = if (isScreenSharing) Color.Black else Color.White,
                    size = 48.dp,
                    enabled = connected
                )
                // Sends the negation of the collected speaker state, so each tap flips it relative
                // to what the screen last showed.
                CallControlButton(
                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = "Lautsprecher",
                    label = null,
                    onClick = { viewModel.webRtcClient?.setSpeakerphoneOn(!isSpeakerOn) },
                    background = if (isSpeakerOn) Color.White else Color.White.copy(alpha = 0.18f),
                    tint = if (isSpeakerOn) Color.Black else Color.White,
                    size = 48.dp
                )
                CallControlButton(
                    icon = Icons.Default.PersonAdd,
                    contentDescription = stringResource(R.string.video_call_invite_participant_cd),
                    label = null,
                    onClick = { showInvite = true },
                    size = 48.dp,
                    enabled = connected
                )
                // Only calls the view model and does not call onBack itself.
                CallControlButton(
                    icon = Icons.Default.CallEnd,
                    contentDescription = stringResource(R.string.video_call_hangup_cd),
                    label = null,
                    onClick = { viewModel.hangUpCall() },
                    background = Color(0xFFE53935),
                    size = 56.dp
                )
            }
        }

        // The panel leaves out the partner id; closing it resets showInvite, which lets the hide
        // timer run again.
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

/** Eine Kachel: Video, wenn ein Track da ist, sonst Profilbild und Name. */
@Composable
private fun CallTile(
    entry: PipEntry,
    eglContext: EglBase.Context?,
    mirror: Boolean,
    overlay: Boolean,
    viewModel: MainViewModel,
    modifier: Modifier
) {
    // Video is shown only when both a track and a renderer exist. Otherwise the avatar and name
    // are shown, larger on the main tile than on overlays.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val track = entry.track
        // A renderer is remembered only while there is a track and an EGL context, so losing
        // either removes it from composition and its dispose releases it.
        val renderer = if (track != null && eglContext != null) rememberCallRenderer(eglContext, overlay) else null
        if (track != null && renderer != null) {
            CallVideoView(track, renderer, mirror, Modifier.fillMaxSize())
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CallAvatar(viewModel, entry.imageUrl, if (overlay) 48.dp else 120.dp)
                Spacer(Modifier.height(if (overlay) 4.dp else 12.dp))
                Text(
                    entry.name,
                    color = Color.White,
                    fontSize = if (overlay) 11.sp else 20.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Overlay tiles with a track add a name label at the bottom left, because the video covers
        // the avatar text.
        if (overlay && track != null) {
            Text(
                entry.name,
                color = Color.White,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .background(Color.Black.copy(alpha = 0.4f))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )
        }
    }
}

/**
 * Eine SurfaceView für Videotracks; Kacheln liegen über dem Hauptbild. Null, wo sich kein
 * EGL-Renderer anlegen lässt (dann zeigt die Kachel das Profilbild).
 */
@Composable
private fun rememberCallRenderer(eglContext: EglBase.Context, overlay: Boolean): SurfaceViewRenderer? {
    val context = LocalContext.current
    // Keyed on the EGL context: a new context builds a new renderer, and the effect below releases
    // the old one. The overlay flag is read only when the renderer is built.
    val renderer = remember(eglContext) {
        runCatching {
            SurfaceViewRenderer(context).apply {
                // Initialised with no event listener. Any exception while building makes getOrNull
                // return null, and the tile shows the avatar.
                init(eglContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                // Overlay tiles use media-overlay z-order so their surfaces draw above the
                // full-screen video surface.
                setZOrderMediaOverlay(overlay)
            }
        }.getOrNull()
    }
    // Keyed on the renderer, so release runs when it is replaced or when the tile leaves
    // composition.
    DisposableEffect(renderer) { onDispose { renderer?.release() } }
    return renderer
}

/** Hängt den Renderer an den Track, solange die Kachel ihn zeigt. */
@Composable
private fun CallVideoView(track: VideoTrack, renderer: SurfaceViewRenderer, mirror: Boolean, modifier: Modifier) {
    DisposableEffect(track, renderer) {
        // Keyed on track and renderer. Switching to a new track first disposes the old effect,
        // detaching the old track before the new one gets the sink.
        track.addSink(renderer)
        // A track the call already disposed refuses removeSink.
        onDispose { runCatching { track.removeSink(renderer) } }
    }
    // The factory returns the remembered renderer rather than a new view; update reapplies the
    // mirror flag on recomposition.
    AndroidView(factory = { renderer }, update = { it.setMirror(mirror) }, modifier = modifier)
}

/**
 * Kontakte, die in den laufenden Anruf eingeladen werden können. Der Partner selbst steht nicht
 * in der Liste; wer schon dabei ist, hat einen grauen Knopf.
 */
@Composable
internal fun CallInvitePanel(
    viewModel: MainViewModel,
    excludedUserId: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Collected with an empty initial list, so the panel shows the no-contacts text until the
    // first emission.
    val contacts by viewModel.contacts.collectAsState(initial = emptyList())
    val participants by viewModel.additionalParticipants.collectAsState()
    val items: List<ContactEntity> = remember(contacts, excludedUserId) {
        // Lists only accepted, non-bot contacts other than the partner; a pending request or a bot
        // never appears.
        contacts.filter { it.userId != excludedUserId && !it.isBot && it.status == "accepted" }
    }
    // Only the keys matter to the rows: whoever is listed is already in the call.
    val inCall = remember(participants) { participants.mapValues { it.value.videoTrack != null } }
    // Remembered per view model, so the rows receive the same callback across recompositions.
    val onInvite: (ContactEntity) -> Unit = remember(viewModel) { { viewModel.inviteToCall(it.userId) } }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight(0.6f)
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(Color(0xEE1C1C1E))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.video_call_add_participant),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The check runs on the filtered list, so a contact list holding only bots or pending
        // requests also shows the no-contacts text.
        if (items.isEmpty()) {
            Text(stringResource(R.string.video_call_no_contacts), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by userId, so each keeps its identity when the list changes.
                // ActiveVideoCallItem builds the row from the list, the in-call map and the invite
                // callback.
                items(items.size, key = { items[it].userId }) { idx ->
                    ActiveVideoCallItem(items, inCall, onInvite)(this, idx)
                }
            }
        }
    }
}

/** Hält die Kacheln nach dem Loslassen am nächsten Rand (siehe [PipSnapLauncher]). */
internal suspend fun CoroutineScope.keepPipInBounds(
    offsetX: Animatable<Float, AnimationVector1D>,
    minXPx: Float,
    maxXPx: Float,
    offsetY: Animatable<Float, AnimationVector1D>,
    minYPx: Float,
    maxYPx: Float
) {
    // Hands the column's two Animatables and all four bounds to PipSnapLauncher, run in this
    // coroutine scope.
    PipSnapLauncher(offsetX, minXPx, maxXPx, offsetY, minYPx, maxYPx)(this)
}
