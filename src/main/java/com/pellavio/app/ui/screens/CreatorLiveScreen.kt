/*
 * Builds the creator's live broadcast screen as one composable that keeps all screen state in
 * remembered holders and passes those holders to helper composables and effects. A
 * DisposableEffect keyed on the creator starts the session and returns the teardown. The camera
 * preview, the connection checker and the stream controls share the camera reference, the zoom
 * values and the streaming flags. Chat lines from the view model are filtered locally by hidden
 * users and by stored filter words before they are shown. Three overlays (the moderation sheet,
 * the filter dialog and the goal dialog) are opened by flags, and a tap anywhere shows the
 * controls and restarts the timer that hides them.
 */
package com.pellavio.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pedro.library.rtmp.RtmpCamera2
import com.pellavio.app.R
import com.pellavio.app.data.local.LiveSilhouetteFilter
import com.pellavio.app.data.network.LiveChatMessage
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.reportUserBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The controls fade out after this long without a tap. */
private const val CONTROLS_HIDE_DELAY_MS = 4_000L

/** Preferences of the creator's live screen (chat word filter). */
private const val LIVE_PREFS = "creator_live_prefs"

/**
 * The creator's live screen: camera preview, the live chat with moderation, an optional goal bar
 * and the controls to start and end the live session. Chat, goal and controls sit over the
 * picture; the controls hide after a few seconds and come back on a tap.
 *
 * Starting registers the live session on the server and then pushes camera and microphone over
 * RTMP to the stream key's ingest address; the connection reports back through [LiveConnectChecker].
 * An optional silhouette effect replaces the background behind the streamer with a chosen picture.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreatorLiveScreen(
    creatorId: String,
    viewModel: MainViewModel,
    streamConfig: LiveStreamConfig?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null config falls back to the defaults of LiveStreamConfig, and that instance is handed to
    // the connection checker, the preview and the controls.
    val config = streamConfig ?: LiveStreamConfig()
    // Remembered, so the preferences lookup happens once. The same store holds the chat filter
    // words under chat_filters and is passed to both silhouette background loaders.
    val livePrefs = remember { context.getSharedPreferences(LIVE_PREFS, Context.MODE_PRIVATE) }

    // streamKeyInfo and currentUser are kept as State objects rather than delegated values,
    // because CreatorLiveStreamContent and LiveChatItem receive the holders themselves.
    val streamKeyInfo = viewModel.liveStreamKeyInfo.collectAsState()
    val messages by viewModel.liveChatMessages.collectAsState()
    val viewerCount by viewModel.liveViewerCount.collectAsState()
    val currentUser = viewModel.currentUser.collectAsState()

    // Checked once when the screen first composes. After that the value changes through the
    // permission launcher result or through the helpers that receive this holder.
    val hasPermissions = remember { mutableStateOf(hasCameraAndMic(context)) }
    val showControls = remember { mutableStateOf(true) }
    // Holds the pending hide countdown so that resetHideTimer can cancel it before starting a new
    // one. It is shared with the tap detector, the session start and the controls.
    val hideControlsJob = remember { mutableStateOf<Job?>(null) }
    val isStreaming = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    // True only when the configured lens mode is FRONT; every other mode starts as false.
    val useFrontCamera = remember { mutableStateOf(config.lensMode == LensMode.FRONT) }

    // Camera, encoder state and the silhouette effect shared by the preview and the controls.
    val cameraRef = remember { mutableStateOf<RtmpCamera2?>(null) }
    val isMuted = remember { mutableStateOf(false) }
    val isVideoPaused = remember { mutableStateOf(false) }
    val isAdaptiveFallback = remember { mutableStateOf(false) }
    // The zoom state lives here because both the preview and the controls receive it. The starting
    // values 0.7 and 1 are passed on unchanged.
    val zoomLevel = remember { mutableFloatStateOf(0.7f) }
    val maxZoom = remember { mutableFloatStateOf(1f) }
    val showZoomControls = remember { mutableStateOf(false) }
    val hideZoomJob = remember { mutableStateOf<Job?>(null) }
    // The silhouette filter, the busy flag and the single-thread executor are all passed to the
    // preview. A single-thread executor runs submitted jobs one at a time, in order. The executor
    // is also handed to the dispose effect for when the screen leaves.
    val silhouetteFilter = remember { LiveSilhouetteFilter() }
    val silhouetteProc = remember { AtomicBoolean(false) }
    val silhouetteExecutor = remember { Executors.newSingleThreadExecutor() }
    // silhouetteEnabled is the user's toggle, and silhouetteBgSet records whether a background
    // picture is loaded. The toggle button reads both to decide whether to open the picker.
    val silhouetteEnabled = remember { mutableStateOf(false) }
    val silhouetteBgSet = remember { mutableStateOf(false) }
    // Built once and given the holders for status text, streaming flag, fallback flag and camera,
    // so connection callbacks can update them.
    val connectChecker = remember { LiveConnectChecker(statusMessage, context, isStreaming, isAdaptiveFallback, cameraRef, config) }
    // Remembered so that its camera, filter and zoom wiring survives recomposition. It is drawn
    // below through its Content member inside BoxWithConstraints.
    val cameraPreview = remember {
        CameraPreviewContent(
            silhouetteFilter, silhouetteProc, silhouetteExecutor, viewModel.segmentationProvider, config, scope,
            connectChecker, cameraRef, maxZoom, zoomLevel, hideZoomJob, showZoomControls,
        )
    }
    // GetContent returns null when the user backs out, which leaves the current background in
    // place. A picked uri is loaded on the IO dispatcher, which keeps the loading off the main
    // thread.
    val silhouettePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) { loadSilhouetteBackground(context, uri, livePrefs, silhouetteFilter, silhouetteBgSet) }
        }
    }
    // Keyed on Unit, so the stored background is loaded once each time the screen enters
    // composition. This overload gets the preferences instead of a uri.
    LaunchedEffect(Unit) { loadSilhouetteBackground(livePrefs, silhouetteFilter, silhouetteBgSet) }

    val selectedMessage = remember { mutableStateOf<LiveChatMessage?>(null) }
    val showModSheet = remember { mutableStateOf(false) }
    // Hidden users live only in remembered state, so they are lost when the screen leaves. Filter
    // words, by contrast, are written to preferences.
    val hiddenUsers = remember { mutableStateOf(setOf<String>()) }
    // getStringSet can return null, hence orEmpty. Every later change builds a new set with plus
    // or minus and writes it back, so the set read here is never modified in place.
    val chatFilters = remember { mutableStateOf(livePrefs.getStringSet("chat_filters", emptySet()).orEmpty()) }
    val showFilterDialog = remember { mutableStateOf(false) }
    val filterInput = remember { mutableStateOf("") }

    val goalEnabled = remember { mutableStateOf(false) }
    // The goal defaults are label Ziel, target 1000 and current 0. The bar stays hidden until
    // goalEnabled is set, and that holder is passed only to the goal dialog helpers.
    val goalLabel = remember { mutableStateOf("Ziel") }
    val goalTarget = remember { mutableIntStateOf(1000) }
    val goalCurrent = remember { mutableIntStateOf(0) }
    val showGoalDialog = remember { mutableStateOf(false) }
    // Separate text inputs keep edits in the dialog apart from the shown goal until they reach the
    // submit helper.
    val goalLabelInput = remember { mutableStateOf("") }
    val goalTargetInput = remember { mutableStateOf("") }
    val goalCurrentInput = remember { mutableStateOf("") }

    // Every requested permission must come back granted for the preview to appear; any denial
    // keeps the prompt on screen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        hasPermissions.value = result.values.all { it }
    }

    // Stream key, chat and permissions are set up once; leaving the screen ends a running session
    // and closes the chat.
    DisposableEffect(creatorId) {
        // Keyed on creatorId, so a different creator disposes the previous session and runs the
        // start again. LiveStreamDisposeEffect must stay the last expression, because a
        // DisposableEffect block has to end with the DisposableEffectResult it returns.
        startLiveSession(viewModel, creatorId, permissionLauncher, hasPermissions, hideControlsJob, scope, showControls)
        LiveStreamDisposeEffect(cameraRef, silhouetteExecutor, viewModel)
    }

    // Hidden users and filtered words keep lines out of the creator's view.
    val visibleMessages = messages.filter { m ->
        m.userId !in hiddenUsers.value && chatFilters.value.none { w -> m.text.contains(w, ignoreCase = true) }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { detectControlsTap(hideControlsJob, scope, showControls) },
    ) {
        // Without both permissions the camera preview is never composed. The prompt's button asks
        // for camera and microphone together.
        if (hasPermissions.value) {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                with(cameraPreview) { Content() }
            }
        } else {
            Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Kamera und Mikrofon sind nicht freigegeben.", color = Color.White)
                Spacer(Modifier.height(12.dp))
                Button(onClick = {
                    permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
                }, content = `ComposableSingletons$LiveStreamConfigScreenKt`.lambda_1)
            }
        }

        // Top: status and goal
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp)) {
            // The back button, the live badge and the effect buttons fade with the controls, while
            // the goal bar and the status text below stay visible.
            AnimatedVisibility(visible = showControls.value, enter = fadeIn(), exit = fadeOut()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back), tint = Color.White)
                    }
                    // The badge and viewer count appear only while isStreaming is true; the
                    // connection checker and the controls both receive that holder.
                    if (isStreaming.value) {
                        Text(
                            stringResource(R.string.creator_live_status_live).uppercase(),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            modifier = Modifier.background(Color(0xFFE53935), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Icon(Icons.Default.Visibility, contentDescription = "Zuschauer", tint = Color.White, modifier = Modifier.size(14.dp))
                        Text(" $viewerCount", color = Color.White, fontSize = 12.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // The dialog flag is set before syncGoalDialogInputs runs. That helper
                    // receives the flag together with each stored goal value and its matching
                    // input field.
                    IconButton(onClick = {
                        showGoalDialog.value = true
                        syncGoalDialogInputs(showGoalDialog, goalLabel, goalLabelInput, goalTarget, goalTargetInput, goalCurrent, goalCurrentInput)
                    }) {
                        Icon(Icons.Default.Flag, contentDescription = "Ziel", tint = Color.White)
                    }
                    IconButton(onClick = { showFilterDialog.value = true }) {
                        Icon(Icons.Default.FilterAlt, contentDescription = "Chat-Filter", tint = Color.White)
                    }
                    // The toggle flips the state and then passes it to the filter. Afterwards,
                    // resetHideTimer keeps the controls up for another four seconds.
                    IconButton(onClick = {
                        silhouetteEnabled.value = !silhouetteEnabled.value
                        applySilhouetteEnabled(silhouetteFilter, silhouetteEnabled)
                        // Without a background picture yet, switching the effect on asks for one.
                        if (silhouetteEnabled.value && !silhouetteBgSet.value) silhouettePicker.launch("image/*")
                        resetHideTimer(hideControlsJob, scope, showControls)
                    }) {
                        Icon(Icons.Default.Person, contentDescription = "Silhouette", tint = if (silhouetteEnabled.value) Color(0xFFFFC107) else Color.White)
                    }
                }
            }
            // Shown whenever the goal is enabled, whether or not the controls are visible.
            if (goalEnabled.value) {
                LiveGoalBar(goalLabel.value, goalCurrent.intValue, goalTarget.intValue)
            }
            // Any non-empty status is shown; only an empty string hides it.
            if (statusMessage.value.isNotEmpty()) {
                Text(
                    statusMessage.value,
                    color = Color.White,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(8.dp).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp)).padding(6.dp),
                )
            }
        }

        // Bottom: chat and start/stop
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(8.dp),
        ) {
            val listState = rememberLazyListState()
            // Keyed on the visible count, so it runs only when that count changes: going from 5 to
            // 6 lines scrolls to index 5. If a new line arrives while another becomes filtered,
            // the count stays the same and nothing scrolls.
            LaunchedEffect(visibleMessages.size) {
                if (visibleMessages.isNotEmpty()) listState.animateScrollToItem(visibleMessages.size - 1)
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().height(220.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each row gets the whole visible list plus its index, along with the
                // selected-message and sheet holders that the moderation sheet below reads.
                items(visibleMessages.size) { index ->
                    LiveChatItem(index, visibleMessages, currentUser, selectedMessage, showModSheet)
                }
            }
            // The chat input stays on screen even while the controls are hidden.
            LiveChatInput(viewModel)
            AnimatedVisibility(visible = showControls.value, enter = fadeIn(), exit = fadeOut()) {
                // CreatorLiveStreamContent returns a composable function that is called at once
                // with the AnimatedVisibilityScope. It receives the camera, streaming, mute, zoom
                // and permission holders and the stream key info.
                CreatorLiveStreamContent(
                    scope, viewModel, context, cameraRef, isMuted, hideControlsJob, showControls, isStreaming,
                    streamKeyInfo, config, hasPermissions, statusMessage, isVideoPaused,
                    useFrontCamera, zoomLevel, maxZoom, showZoomControls,
                )(this)
            }
        }
    }

    if (showModSheet.value) {
        // The message is read when the sheet composes. If it is null, the sheet shows empty text
        // and both actions only close it.
        val msg = selectedMessage.value
        ModalBottomSheet(onDismissRequest = { showModSheet.value = false }) {
            Column(Modifier.padding(bottom = 24.dp)) {
                Text(msg?.userName ?: "", fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
                Text(msg?.text ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                ListItem(
                    headlineContent = { Text("Nutzer im Chat ausblenden") },
                    leadingContent = { Icon(Icons.Default.VisibilityOff, contentDescription = null) },
                    modifier = Modifier.clickable {
                        // Adding to a set ignores duplicates, so hiding the same user twice
                        // changes nothing.
                        if (msg != null) hiddenUsers.value = hiddenUsers.value + msg.userId
                        showModSheet.value = false
                    },
                )
                ListItem(
                    headlineContent = { Text("Nutzer melden") },
                    leadingContent = { Icon(Icons.Default.Flag, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
                    modifier = Modifier.clickable {
                        // The sheet closes right away. The report runs in the screen's coroutine
                        // scope, tagged with live_chat and the creator id, and the toast appears
                        // only from its callback.
                        showModSheet.value = false
                        if (msg != null) {
                            scope.launch {
                                viewModel.reportUserBlock(msg.userId, "live_chat", msg.text, "creator_live:$creatorId") {
                                    Toast.makeText(context, "Meldung gesendet.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    },
                )
            }
        }
    }

    if (showFilterDialog.value) {
        AlertDialog(
            onDismissRequest = { showFilterDialog.value = false },
            title = { Text("Chat-Filter") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Nachrichten mit diesen Wörtern werden dir nicht angezeigt.", style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(
                        value = filterInput.value,
                        onValueChange = { filterInput.value = it },
                        label = { Text("Wort") },
                        singleLine = true,
                    )
                    // Sorted, so the words appear alphabetically whatever order the set has.
                    chatFilters.value.sorted().forEach { word ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(word, modifier = Modifier.weight(1f))
                            // Each removal is written back at once. apply stores asynchronously,
                            // so the dialog does not wait for the disk.
                            IconButton(onClick = {
                                chatFilters.value = chatFilters.value - word
                                livePrefs.edit().putStringSet("chat_filters", chatFilters.value).apply()
                            }) { Icon(Icons.Default.Close, contentDescription = "Entfernen") }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val word = filterInput.value.trim()
                        if (word.isNotEmpty()) {
                            // The word was trimmed first, so "  spam " is stored as "spam". A
                            // blank entry only clears the field and closes the dialog, and a word
                            // already present leaves the set unchanged.
                            chatFilters.value = chatFilters.value + word
                            livePrefs.edit().putStringSet("chat_filters", chatFilters.value).apply()
                        }
                        filterInput.value = ""
                        showFilterDialog.value = false
                    },
                ) { Text("Hinzufügen") }
            },
            dismissButton = { CreatorLiveScreenFilterReset(showFilterDialog, filterInput)() },
        )
    }

    // The text fields, confirm and dismiss come from helpers that each return a composable lambda,
    // which is called in place.
    if (showGoalDialog.value) {
        AlertDialog(
            onDismissRequest = { showGoalDialog.value = false },
            title = { Text("Ziel im Stream") },
            text = { CreatorLiveScreenGoalFields(goalLabelInput, goalTargetInput, goalCurrentInput, goalEnabled, showGoalDialog)() },
            confirmButton = {
                CreatorLiveScreenGoalSubmit(
                    goalLabelInput, goalLabel, goalTargetInput, goalTarget, goalCurrentInput, goalCurrent, goalEnabled, showGoalDialog,
                )()
            },
            dismissButton = { CreatorLiveScreenGoalDismiss(showGoalDialog)() },
        )
    }
}

/** The goal as a labelled progress bar over the picture. */
@Composable
private fun LiveGoalBar(label: String, current: Int, target: Int) {
    // The progress value divides by at least 1 and is clamped to 0..1. A target of 0 is treated as
    // 1, and 1500 of 1000 shows a full bar instead of overflowing.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .padding(8.dp),
    ) {
        Text("$label: $current / $target", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        LinearProgressIndicator(
            progress = { (current.toFloat() / target.coerceAtLeast(1)).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFFFC107),
        )
    }
}

/** Shows the controls and hides them again after [CONTROLS_HIDE_DELAY_MS]; a running countdown restarts. */
internal fun resetHideTimer(
    hideControlsJob: MutableState<Job?>,
    coroutineScope: CoroutineScope,
    showControls: MutableState<Boolean>,
) {
    // Cancelling first means only the latest countdown can hide the controls: taps at 0 s and 3 s
    // hide them at 7 s, not at 4 s.
    hideControlsJob.value?.cancel()
    showControls.value = true
    hideControlsJob.value = coroutineScope.launch {
        delay(CONTROLS_HIDE_DELAY_MS)
        showControls.value = false
    }
}

/**
 * Checks camera and microphone separately; a single denied permission makes the result false.
 */
private fun hasCameraAndMic(context: Context): Boolean =
    listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).all {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

