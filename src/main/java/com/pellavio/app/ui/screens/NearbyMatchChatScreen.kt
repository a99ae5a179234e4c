package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.pellavio.app.data.network.NearbyMessage
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.launch

@Composable
fun NearbyMatchChatScreen(
    matchId: String,
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onOpenProfile: () -> Unit = {},
    onMatchClick: ((String) -> Unit)? = null,
    fontScale: Float = 1f
) {
    val messages by viewModel.nearbyMessages.collectAsState()
    val matches by viewModel.nearbyMatches.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val pendingInvite by viewModel.pendingLetheInvite.collectAsState()
    val hasVisitors by viewModel.hasVisitorsSubscription.collectAsState()
    // Null until the match appears in the collected list. Every consumer below receives that null.
    val match = matches.find { it.id == matchId }
    val me = currentUser?.userId ?: ""

    var messageText by remember { mutableStateOf("") }
    var showInviteDialog by remember { mutableStateOf(false) }
    var showAttachMenu by remember { mutableStateOf(false) }
    var showImageSendDialog by remember { mutableStateOf(false) }
    var imagePickerUri by remember { mutableStateOf<Uri?>(null) }
    var selectedImageMsg by remember { mutableStateOf<String?>(null) }
    var showSheet by remember { mutableStateOf(false) }
    var showAlert by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showLetheDialog by remember { mutableStateOf(false) }
    // Gate 18+: usuario verificado o match por username
    val isAgeVerifiedSession = currentUser?.ageVerified == true || match?.viaUsername == true

    val chatListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current

    // Opens the dialog only when the pending invite targets this match. Invites for other matches
    // stay pending. Every close path of that dialog clears the invite, so this cannot reopen it.
    LaunchedEffect(pendingInvite) {
        if (pendingInvite?.id == matchId) showLetheDialog = true
    }

    // Runs once per matchId and again when the screen switches to another match without leaving
    // composition.
    LaunchedEffect(matchId) {
        viewModel.syncNearbyMessages(matchId)
        viewModel.ensureNearbyChatSync(matchId)
        viewModel.selectNearbyChat(matchId)
        viewModel.warmNearbyMessageCaches()
    }

    // Disposes when matchId changes or the screen leaves composition, after which the nearby
    // messages are invalidated.
    DisposableEffect(matchId) {
        onDispose {
            viewModel.onNearbyMessagesInvalidated()
        }
    }

    // Keyed on the count only: a message replaced in place with no change in size does not scroll
    // the list.
    LaunchedEffect(messages.size) {
        if (messages.isEmpty()) return@LaunchedEffect
        coroutineScope.launch {
            runCatching {
                // Scrolls to the last laid-out item rather than the last message index, coerced to
                // 0 when the layout is still empty. It runs in the screen scope, so a later size
                // change does not cancel it, and runCatching swallows a failed scroll.
                chatListState.scrollToItem((chatListState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
            }
        }
    }

    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A cancelled picker returns null and opens nothing. The send dialog below needs both
            // the uri and the flag.
            imagePickerUri = uri
            showImageSendDialog = true
        }
    }

    if (selectedImageMsg != null) {
        val view = androidx.compose.ui.platform.LocalView.current
        // FLAG_SECURE bloquea capturas mientras se ve la imagen
        DisposableEffect(Unit) {
            // When the context is not a ComponentActivity, window is null and no flag is set. The
            // flag is cleared when selectedImageMsg returns to null and this branch leaves
            // composition.
            val window = (context as? androidx.activity.ComponentActivity)?.window
            window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            onDispose {
                window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        Dialog(onDismissRequest = { selectedImageMsg = null }) {
            ImagePreviewContent(selectedImageMsg)
        }
    }

    if (showImageSendDialog && imagePickerUri != null) {
        NearbyImageSendDialog(
            onConfirm = { viewMode ->
                showImageSendDialog = false
                val uri = imagePickerUri
                if (uri != null) {
                    // Image messages carry no text; the content goes only through the uri and the
                    // chosen view mode.
                    viewModel.sendNearbyMessage(matchId, null, "image", viewMode, uri)
                }
                imagePickerUri = null
            },
            onDismiss = {
                showImageSendDialog = false
                imagePickerUri = null
            }
        )
    }

    if (showAlert) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showAlert = false },
            confirmButton = { AlertConfirm(onClose = { showAlert = false }) },
            title = { AlertTitle() },
            text = { AlertText() }
        )
    }

    if (showInviteDialog) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showInviteDialog = false },
            title = { },
            text = { InviteDialogText(match) },
            confirmButton = { InviteDialogConfirm(viewModel, matchId, onDismiss = { showInviteDialog = false }) },
            dismissButton = { InviteDialogDismiss(onDismiss = { showInviteDialog = false }) }
        )
    }

    // Needs a live invite as well as the flag, so clearing the invite elsewhere also hides the
    // dialog.
    if (showLetheDialog && pendingInvite != null) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { 
                showLetheDialog = false
                viewModel.clearPendingLetheInvite()
            },
            title = { },
            text = { LetheText(pendingInvite) },
            confirmButton = { 
                LetheConfirm(
                    viewModel = viewModel, 
                    matchId = matchId, 
                    onComplete = { 
                        showLetheDialog = false
                        viewModel.clearPendingLetheInvite()
                    }
                ) 
            },
            dismissButton = { 
                LetheDismiss(
                    viewModel = viewModel, 
                    onCancel = { 
                        showLetheDialog = false
                        viewModel.clearPendingLetheInvite()
                    }
                ) 
            }
        )
    }

    if (showDeleteDialog) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = { LetheDialogContent(viewModel, match, currentUser, onOpenProfile, onClose = { showDeleteDialog = false }) },
            dismissButton = { DeleteDismiss(onCancel = { showDeleteDialog = false }) },
            title = { DeleteTitle() },
            text = { DeleteText() }
        )
    }

    Scaffold(
        modifier = Modifier.imePadding(),
        topBar = {
            ChatTopBar(
                onMatchClick = onMatchClick,
                match = match,
                viewModel = viewModel,
                onNavigateBack = onNavigateBack,
                showAttachMenu = { showAttachMenu = it },
                showInviteDialog = { showInviteDialog = it }
            )
        },
        bottomBar = {
            ChatBottomBar(
                isAgeVerifiedSession = isAgeVerifiedSession,
                viewModel = viewModel,
                matchId = matchId,
                imageLauncher = imageLauncher,
                currentUser = currentUser,
                match = match,
                messageText = messageText,
                onMessageTextChange = { messageText = it },
                showSheet = { showSheet = it },
                showAlert = { showAlert = it },
                showDeleteDialog = { showDeleteDialog = it },
                hasVisitors = hasVisitors,
                onOpenProfile = onOpenProfile
            )
        }
    ) { paddingValues ->
        ChatBody(
            chatListState = chatListState,
            messages = messages,
            me = me,
            viewModel = viewModel,
            fontSize = fontScale,
            match = match,
            selectedImageMsg = { selectedImageMsg = it },
            top = paddingValues
        )
    }

    // Placed after the Scaffold so the sheet is drawn above the chat.
    if (showSheet) {
        ModalBottomSheet(onDismissRequest = { showSheet = false }) {
            SheetContent(
                matchId = matchId,
                viewModel = viewModel,
                onClose = { showSheet = false }
            )
        }
    }
}

@Composable
internal fun NearbyMessageBubble(
    msg: NearbyMessage,
    isMe: Boolean,
    onImageClick: (String) -> Unit,
    onVoiceTranscribe: () -> Unit,
    fontSize: Float = 1f
) {
    val bubbleAlignment = if (isMe) Alignment.Start else Alignment.End
    val bubbleColor = if (isMe) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant
    
    val baseDensity = androidx.compose.ui.platform.LocalDensity.current
    // Only the font scale is multiplied, so text in sp grows while dp sizes stay fixed. With a
    // system scale of 1.15 and fontSize 1.2, text renders at 1.38.
    val customDensity = androidx.compose.ui.unit.Density(
        density = baseDensity.density,
        fontScale = baseDensity.fontScale * fontSize
    )

    androidx.compose.runtime.CompositionLocalProvider(androidx.compose.ui.platform.LocalDensity provides customDensity) {
        BubbleContent(
            isMe = isMe,
            bubbleColor = bubbleColor,
            msg = msg,
            onImageClick = onImageClick,
            onVoiceTranscribe = onVoiceTranscribe
        )
    }
}

@Composable
internal fun NearbyMessageInputBar(
    messageText: String,
    onMessageTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttachActionsClick: () -> Unit,
    onRecordVoiceClick: () -> Unit = {},
    onEmojiPickerClick: () -> Unit = {}
) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp
    ) {
        InputBarRow(
            onAttachActionsClick = onAttachActionsClick,
            onRecordVoiceClick = onRecordVoiceClick,
            onEmojiPickerClick = onEmojiPickerClick,
            messageText = messageText,
            onMessageTextChange = onMessageTextChange,
            onSend = onSend
        )
    }
}

@Composable
fun NearbyImageSendDialog(
    onConfirm: (viewMode: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Created inside the dialog, so each time the dialog opens the choice resets to "permanent".
    var viewMode by remember { mutableStateOf("permanent") }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ImageSendConfirm(onConfirm, viewMode) },
        dismissButton = { ImageSendDismiss(onDismiss) },
        title = { ImageSendTitle() },
        text = { ImageSendText(viewMode) { viewMode = it } }
    )
}
