/*
 * Shows the chat with one Nearby match. The screen collects messages, matches, the current user, a
 * pending invitation and the subscription flag from MainViewModel, and keeps every dialog flag and
 * the draft text as its own remembered state. The top bar, input bar, body and GIF sheet get plain
 * values and callbacks. Composables that expect a MutableState get ForwardedState wrappers, so
 * their writes land back in the screen's flags. Opening a chat syncs and selects it in the view
 * model, and leaving it calls onNearbyMessagesInvalidated. Pictures are sent after a view-mode
 * dialog and GIFs from the sheet, both through sendNearbyMessage.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.NearbyMatch
import com.pellavio.app.data.network.NearbyMessage
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.acceptLetheInvite
import com.pellavio.app.ui.sendNearbyMessage
import kotlinx.coroutines.launch

/**
 * Owns all of the chat's UI state; the helpers below only receive values and callbacks. match is
 * null while matchId is not in nearbyMatches, and each name text in this file then falls back to a
 * default. fontScale is passed to the body as its fontSize.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyMatchChatScreen(
    matchId: String,
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onOpenProfile: () -> Unit = {},
    onMatchClick: ((String) -> Unit)? = null,
    fontScale: Float = 1f,
    onNavigateToTiltNDrop: () -> Unit = {}
) {
    // collectAsState without an initial value works on StateFlows, so each new value recomposes
    // the screen and the helpers receive plain values.
    val messages by viewModel.nearbyMessages.collectAsState()
    val matches by viewModel.nearbyMatches.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val pendingInvite by viewModel.pendingLetheInvite.collectAsState()
    val hasVisitors by viewModel.hasVisitorsSubscription.collectAsState()
    // Looked up again on every recomposition; if the match list no longer holds matchId, match
    // becomes null while the chat stays open.
    val match = matches.find { it.id == matchId }
    val me = currentUser?.userId ?: ""

    // The flags below decide which dialog or sheet is composed. Helpers change them only through
    // the lambdas and ForwardedState wrappers passed down.
    var messageText by remember { mutableStateOf("") }
    var showInviteDialog by remember { mutableStateOf(false) }
    var showAttachMenu by remember { mutableStateOf(false) }
    var showImageSendDialog by remember { mutableStateOf(false) }
    // Holds the picked picture between the picker result and the view-mode dialog; confirm and
    // dismiss both clear it.
    var imagePickerUri by remember { mutableStateOf<Uri?>(null) }
    // Non-null while a picture is shown full size. It holds the absolute URL that the body writes,
    // and setting it back to null removes the preview dialog.
    var selectedImageMsg by remember { mutableStateOf<String?>(null) }
    var showSheet by remember { mutableStateOf(false) }
    var showAlert by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showLetheDialog by remember { mutableStateOf(false) }
    // Gate 18+: usuario verificado o match por username
    val isAgeVerifiedSession = currentUser?.ageVerified == true || match?.viaUsername == true

    // Created here, not in the body, so the scroll effect below drives the same list that the body
    // shows.
    val chatListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current

    // Runs whenever the pending invitation changes and opens the dialog only when the invitation's
    // id equals this chat's matchId, so an invitation for another match leaves it closed.
    LaunchedEffect(pendingInvite) {
        if (pendingInvite?.id == matchId) showLetheDialog = true
    }

    // Runs on first composition and again when matchId changes, always in this order: sync the
    // messages, make sure syncing continues, select the chat, then warm the message caches.
    LaunchedEffect(matchId) {
        viewModel.syncNearbyMessages(matchId)
        viewModel.ensureNearbyChatSync(matchId)
        viewModel.selectNearbyChat(matchId)
        viewModel.warmNearbyMessageCaches()
    }

    // The dispose runs when the screen leaves composition or before the effect restarts for a new
    // matchId, so the view model hears each time this chat stops being shown.
    DisposableEffect(matchId) {
        onDispose {
            viewModel.onNearbyMessagesInvalidated()
        }
    }

    // Keyed on the count, not the list, so a change that keeps the size, such as an updated
    // message, does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isEmpty()) return@LaunchedEffect
        coroutineScope.launch {
            runCatching {
                // Scrolls to the last message index, coerced to 0 when the list is empty. It runs
                // in the screen scope, so a later size change does not cancel it, and runCatching
                // swallows a failed scroll.
                chatListState.scrollToItem((messages.size - 1).coerceAtLeast(0))
            }
        }
    }

    // GetContent takes a MIME type as input. A cancelled pick returns null and changes nothing,
    // and a picked uri opens the view-mode dialog below.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            imagePickerUri = uri
            showImageSendDialog = true
        }
    }

    // This block is composed only while a picture is open. The effect adds the flag when the
    // preview opens, and its dispose clears it once selectedImageMsg is null again. If the context
    // is not a ComponentActivity, window is null and neither call runs.
    if (selectedImageMsg != null) {
        val view = androidx.compose.ui.platform.LocalView.current
        // FLAG_SECURE bloquea capturas mientras se ve la imagen
        DisposableEffect(Unit) {
            val window = (context as? androidx.activity.ComponentActivity)?.window
            window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            onDispose {
                window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        // Dismissing only clears selectedImageMsg; the view recorded when the picture was opened
        // stays counted.
        Dialog(onDismissRequest = { selectedImageMsg = null }) {
            ImagePreviewContent(selectedImageMsg)
        }
    }

    // Composed only while a picked uri is waiting. onConfirm copies the delegated state into a
    // local val, because only a local can be smart-cast to Uri for the send. Both exits reset the
    // flag and the uri.
    if (showImageSendDialog && imagePickerUri != null) {
        NearbyImageSendDialog(
            onConfirm = { viewMode ->
                showImageSendDialog = false
                val uri = imagePickerUri
                if (uri != null) {
                    // Sends empty text, the picked uri, type "image", the chosen mode and no GIF
                    // URL. For example, choosing "once" gives a picture the receiver can open one
                    // time.
                    viewModel.sendNearbyMessage(matchId, "", uri, "image", viewMode, null)
                }
                imagePickerUri = null
            },
            onDismiss = {
                showImageSendDialog = false
                imagePickerUri = null
            }
        )
    }

    // Age gate. showAlert is set through the showAgeVerifyDialog state handed to the input bar.
    if (showAlert) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showAlert = false },
            confirmButton = { AlertConfirm(onClose = { showAlert = false }) },
            title = { AlertTitle() },
            text = { AlertText() }
        )
    }

    // Asks whether to invite this match as a contact; the top bar opens it through its
    // showLetheInviteConfirm state.
    if (showInviteDialog) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showInviteDialog = false },
            title = { },
            text = { InviteDialogText(match) },
            confirmButton = { InviteDialogConfirm(viewModel, matchId, onDismiss = { showInviteDialog = false }) },
            dismissButton = { InviteDialogDismiss(onDismiss = { showInviteDialog = false }) }
        )
    }

    // Needs both the flag and a non-null invitation, so clearing the invitation in the view model
    // also hides the dialog. Dismiss, accept and decline each hide it and clear the pending
    // invitation.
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

    // showDeleteDialog drives the Dating Plus purchase dialog, which the input bar opens through
    // its showDatingPlusDialog state. Its confirm button is LetheDialogContent.
    if (showDeleteDialog) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = { LetheDialogContent(viewModel, match, currentUser, onOpenProfile, onClose = { showDeleteDialog = false }) },
            dismissButton = { DeleteDismiss(onCancel = { showDeleteDialog = false }) },
            title = { DeleteTitle() },
            text = { DeleteText() }
        )
    }

    // imePadding lifts the whole scaffold, bottom bar included, above the keyboard. The body uses
    // the scaffold padding as list content padding, so messages scroll under the bars but the
    // first and last stop clear of them.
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
                onOpenProfile = onOpenProfile,
                onNavigateToTiltNDrop = onNavigateToTiltNDrop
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

    // Composed after the scaffold, so the GIF sheet is drawn above it; the sheet closes itself
    // after a GIF is sent.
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

/**
 * Gives the bubble its own LocalDensity that keeps the screen density and multiplies only
 * fontScale, so text sizes change while dp sizes stay. For example, a system font scale of 1.1
 * with fontSize 1.5 gives 1.65, and the 15.sp message text then renders like 24.75.sp at scale 1.
 */
@Composable
internal fun NearbyMessageBubble(
    msg: NearbyMessage,
    isMe: Boolean,
    onImageClick: (String) -> Unit,
    onAction: () -> Unit,
    fontSize: Float = 1f
) {
    val bubbleAlignment = if (isMe) Alignment.Start else Alignment.End
    // Own messages get the primary color at 15% alpha; the partner's use surfaceVariant.
    val bubbleColor = if (isMe) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant
    
    val baseDensity = androidx.compose.ui.platform.LocalDensity.current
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
            onAction = onAction
        )
    }
}

/**
 * Stateless: the text and every action come from the caller, and the 8 dp shadow separates the bar
 * from the list above.
 */
@Composable
internal fun NearbyMessageInputBar(
    messageText: String,
    onMessageTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttachActionsClick: () -> Unit,
    onTiltNDropClick: () -> Unit = {},
    onEmojiPickerClick: () -> Unit = {}
) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp
    ) {
        InputBarRow(
            onAttachActionsClick = onAttachActionsClick,
            onTiltNDropClick = onTiltNDropClick,
            onEmojiPickerClick = onEmojiPickerClick,
            messageText = messageText,
            onMessageTextChange = onMessageTextChange,
            onSend = onSend
        )
    }
}

/**
 * viewMode starts at "permanent" and lives only while the dialog is composed, so each newly picked
 * picture starts there again. The options change it through a ForwardedState.
 */
@Composable
fun NearbyImageSendDialog(
    onConfirm: (viewMode: String) -> Unit,
    onDismiss: () -> Unit
) {
    var viewMode by remember { mutableStateOf("permanent") }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ImageSendConfirm(onConfirm, viewMode) },
        dismissButton = { ImageSendDismiss(onDismiss) },
        title = { ImageSendTitle() },
        text = { ImageSendText(viewMode) { viewMode = it } }
    )
}

/** Price of Dating Plus in Styx (the Nearby visitors subscription). */
private const val DATING_PLUS_PRICE_STYX = 300

/**
 * A [MutableState] over a value the screen keeps itself: reads give [current], writes go to
 * [onChange]. It lets the parts that take a MutableState drive the screen's own flags and fields.
 */
private class ForwardedState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * The stored value never changes. After a write, reads still return current until the screen
     * recomposes and builds a new ForwardedState with the new value.
     */
    override var value: T
        get() = current
        set(value) = onChange(value)

    /**
     * Destructuring such as val (v, set) = state yields current and onChange directly.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}

/** The tapped picture, as large as the dialog allows. */
@Composable
private fun ImagePreviewContent(imageUrl: String?) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Fit keeps the whole picture visible, and heightIn keeps the box at least 200 dp tall
        // even for a wide, flat picture.
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
            contentScale = ContentScale.Fit
        )
    }
}

// ─── Dialogs ─────────────────────────────────────────────────────────────────

@Composable
private fun AlertConfirm(onClose: () -> Unit) {
    // Reads always give true. Only a write of false closes the dialog through onClose; a write of
    // true is ignored.
    NearbyMatchChatScreenAgeVerifyButton(ForwardedState(true) { open -> if (!open) onClose() })
}

@Composable
private fun AlertTitle() {
    Text("Altersverifikation nötig")
}

@Composable
private fun AlertText() {
    Text("Nachrichten, Bilder und GIFs kannst du erst schicken, wenn du dein Alter (18+) verifiziert hast oder ihr euch über den Benutzernamen gefunden habt.")
}

@Composable
private fun InviteDialogText(match: NearbyMatch?) {
    // Falls back to a string resource when the match or its username is null; the same name
    // appears twice in the text.
    val name = match?.partnerUsername ?: stringResource(R.string.nearby_chat_title_fallback)
    Text("$name zum Chat einladen? $name bekommt dann eine Einladung, dich als Kontakt hinzuzufügen.")
}

@Composable
private fun InviteDialogConfirm(viewModel: MainViewModel, matchId: String, onDismiss: () -> Unit) {
    // Same pattern as the age gate: only a write of false closes the dialog through onDismiss.
    NearbyMatchChatScreenLetheInviteButton(viewModel, matchId, ForwardedState(true) { open -> if (!open) onDismiss() })
}

@Composable
private fun InviteDialogDismiss(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) }
}

@Composable
private fun LetheText(invite: NearbyMatch?) {
    val name = invite?.partnerUsername ?: stringResource(R.string.nearby_chat_title_fallback)
    Text("$name lädt dich zum Chat ein. Möchtest du $name als Kontakt hinzufügen?")
}

/** Accepts the partner's invitation: a contact request goes to the partner's number. */
@Composable
private fun LetheConfirm(viewModel: MainViewModel, matchId: String, onComplete: () -> Unit) {
    // onComplete runs right after the call, without waiting for a result, so the dialog closes at
    // once.
    Button(onClick = {
        viewModel.acceptLetheInvite(matchId)
        onComplete()
    }) { Text("Annehmen") }
}

/** Declines the invitation; the partner is not told, the invitation is only dropped. */
@Composable
private fun LetheDismiss(viewModel: MainViewModel, onCancel: () -> Unit) {
    TextButton(onClick = {
        viewModel.clearPendingLetheInvite()
        onCancel()
    }) { Text("Ablehnen") }
}

@Composable
private fun DeleteTitle() {
    Text("Dating Plus")
}

@Composable
private fun DeleteText() {
    Text(
        "Tilt 'n' Drop mit deinem Match gibt es mit Dating Plus. Damit siehst du auch, wer dein " +
            "Nearby-Profil besucht hat. Preis: $DATING_PLUS_PRICE_STYX Styx."
    )
}

@Composable
private fun DeleteDismiss(onCancel: () -> Unit) {
    TextButton(onClick = onCancel) { Text(stringResource(R.string.general_cancel)) }
}

/**
 * Confirm button of the Dating Plus dialog. With enough Styx it buys Dating Plus and closes; the
 * result comes as a toast, after which the game button invites [match]. With too few Styx it
 * closes and opens the own Nearby profile instead.
 */
@Composable
private fun LetheDialogContent(
    viewModel: MainViewModel,
    match: NearbyMatch?,
    currentUser: UserEntity?,
    onOpenProfile: () -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // A null user counts as 0 Styx. With 299 Styx the button reads "Zu wenig Styx – zum Profil"
    // and opens the profile; with 300 or more it buys. enough is computed at composition, so the
    // label and the click always agree.
    val enough = (currentUser?.styx ?: 0) >= DATING_PLUS_PRICE_STYX
    Button(onClick = {
        if (enough) {
            val partner = match?.partnerUsername ?: "deinem Match"
            viewModel.subscribeToNearbyVisitors(
                onSuccess = {
                    Toast.makeText(context, "Dating Plus freigeschaltet – jetzt Tilt 'n' Drop mit $partner spielen!", Toast.LENGTH_LONG).show()
                },
                onError = { err -> Toast.makeText(context, err, Toast.LENGTH_LONG).show() }
            )
            // The dialog closes at once. The toasts come later from the callbacks and use the
            // context captured at composition.
            onClose()
        } else {
            onClose()
            onOpenProfile()
        }
    }) { Text(if (enough) "Für $DATING_PLUS_PRICE_STYX Styx freischalten" else "Zu wenig Styx – zum Profil") }
}

// ─── Bars and body ───────────────────────────────────────────────────────────

/** Top bar: partner avatar and name, back, and the menu with the chat invitation. */
@Composable
private fun ChatTopBar(
    onMatchClick: ((String) -> Unit)?,
    match: NearbyMatch?,
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    showAttachMenu: (Boolean) -> Unit,
    showInviteDialog: (Boolean) -> Unit
) {
    // Kept here so that reads of the menu state see the last write. Each write updates it and is
    // also passed to showAttachMenu.
    var menuExpanded by remember { mutableStateOf(false) }
    NearbyMatchTopBarContent(
        onNavigateToNearbyDetail = onMatchClick ?: {},
        match = match,
        viewModel = viewModel,
        onNavigateBack = onNavigateBack,
        showMenuExpanded = ForwardedState(menuExpanded) { expanded ->
            menuExpanded = expanded
            showAttachMenu(expanded)
        },
        showLetheInviteConfirm = ForwardedState(false, showInviteDialog)
    )
}

@Composable
internal fun NearbyMatchTopBarTitle(onNavigateToNearbyDetail: (String) -> Unit, match: NearbyMatch?, viewModel: MainViewModel) {
    // NearbyMatchChatTitle returns a function, which is called right away here; the back button
    // and the menu items follow the same pattern.
    NearbyMatchChatTitle(onNavigateToNearbyDetail, match, viewModel)()
}

@Composable
internal fun NearbyMatchTopBarBackButton(onNavigateBack: () -> Unit) {
    NearbyMatchBackButton(onNavigateBack)()
}

@Composable
internal fun NearbyMatchTopBarMenuIcon() {
    Icon(Icons.Default.MoreVert, contentDescription = "Menü")
}

@Composable
internal fun ColumnScope.NearbyMatchTopBarMenuItems(
    showMenuExpanded: MutableState<Boolean>,
    showLetheInviteConfirm: MutableState<Boolean>
) {
    // The returned function takes the ColumnScope, so this receiver is passed on to the menu
    // content.
    NearbyMatchMenuContent(showMenuExpanded, showLetheInviteConfirm)(this)
}

/**
 * Input bar: text, picture, GIF and Tilt 'n' Drop. Without age verification the sends open the
 * age alert ([showAlert]); the game needs Dating Plus, otherwise its dialog ([showDeleteDialog])
 * opens. The GIF picker is the bottom sheet ([showSheet]).
 */
@Composable
private fun ChatBottomBar(
    isAgeVerifiedSession: Boolean,
    viewModel: MainViewModel,
    matchId: String,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    currentUser: UserEntity?,
    match: NearbyMatch?,
    messageText: String,
    onMessageTextChange: (String) -> Unit,
    showSheet: (Boolean) -> Unit,
    showAlert: (Boolean) -> Unit,
    showDeleteDialog: (Boolean) -> Unit,
    hasVisitors: Boolean,
    onOpenProfile: () -> Unit,
    onNavigateToTiltNDrop: () -> Unit
) {
    // rememberUpdatedState gives the input bar State objects that always hold the latest flag and
    // user. The ForwardedState flags read false, and their writes open the screen's age alert, GIF
    // sheet and Dating Plus dialog. inputText reads the current draft and sends edits to
    // onMessageTextChange.
    NearbyInputBarContent(
        canChat = isAgeVerifiedSession,
        viewModel = viewModel,
        matchId = matchId,
        imagePickerLauncher = imageLauncher,
        hasDatingPlus = rememberUpdatedState(hasVisitors),
        match = match,
        currentUser = rememberUpdatedState(currentUser),
        onNavigateToTiltNDrop = onNavigateToTiltNDrop,
        inputText = ForwardedState(messageText, onMessageTextChange),
        showAgeVerifyDialog = ForwardedState(false, showAlert),
        showGifPicker = ForwardedState(false, showSheet),
        showDatingPlusDialog = ForwardedState(false, showDeleteDialog)
    )
}

/**
 * The messages, oldest first. Media paths are made absolute here, so bubbles, the preview and
 * sharing all get loadable URLs. A tapped picture goes to [selectedImageMsg] and counts as viewed.
 */
@Composable
private fun ChatBody(
    chatListState: LazyListState,
    messages: List<NearbyMessage>,
    me: String,
    viewModel: MainViewModel,
    fontSize: Float,
    match: NearbyMatch?,
    selectedImageMsg: (String?) -> Unit,
    top: PaddingValues
) {
    // Recomputed only when the messages list instance changes. Each copy passes its non-null media
    // and preview paths through toAbsoluteUrl, and null paths stay null.
    val shown = remember(messages) {
        messages.map { m ->
            m.copy(
                mediaUrl = m.mediaUrl?.let { viewModel.toAbsoluteUrl(it) },
                previewUrl = m.previewUrl?.let { viewModel.toAbsoluteUrl(it) }
            )
        }
    }
    // An empty list shows a prompt and returns before the list and its state wrappers are created.
    if (shown.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(top).padding(32.dp), contentAlignment = Alignment.Center) {
            Text(
                "Schreib ${match?.partnerUsername ?: "deinem Match"} die erste Nachricht!",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
        return
    }
    // The item content remembers its click handler once, so this state must stay the same object
    // and read the current list and callback when a picture is opened.
    val currentShown by rememberUpdatedState(shown)
    val onImageOpened by rememberUpdatedState(selectedImageMsg)
    // remember(viewModel) keeps one instance, and reads always give null. A write first calls the
    // screen's callback, then marks one message as viewed. For example, opening URL U calls
    // onImageOpened(U) and marks the first message whose mediaUrl is U; writing null matches no
    // message, because mediaUrl must be non-null.
    val fullscreenImage = remember(viewModel) {
        ForwardedState<String?>(null) { url ->
            onImageOpened(url)
            // Opening a picture counts as one view of it; the view model skips own messages.
            currentShown.firstOrNull { it.mediaUrl != null && it.mediaUrl == url }?.let { MarkMessageViewedAction(viewModel, it)() }
        }
    }
    LazyColumn(
        state = chatListState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = top
    ) {
        // The key lambda maps a message to its id. The key wrapper, the content-type wrapper and
        // the item content all get the same shown list, so an index means the same message in all
        // three.
        items(
            count = shown.size,
            key = NearbyMatchChatItemKeyWrapper({ (it as NearbyMessage).id }, shown),
            contentType = NearbyMatchChatItemContentTypeWrapper(NearbyMatchChatItemContentType(), shown)
        ) { index ->
            NearbyMatchChatItemContent(shown, me, viewModel, fontSize, fullscreenImage)(this, index)
        }
    }
}

/** The GIF picker; a chosen GIF is sent at once as a permanent message. */
@Composable
private fun SheetContent(matchId: String, viewModel: MainViewModel, onClose: () -> Unit) {
    // Sends empty text, no uri, type "gif", mode "permanent" and the chosen URL, then closes the
    // sheet without waiting for the send.
    GiphyPickerSheet(
        viewModel = viewModel,
        onGifSelected = { url ->
            viewModel.sendNearbyMessage(matchId, "", null, "gif", "permanent", url)
            onClose()
        }
    )
}

/**
 * One message. Pictures sent "once" or "twice" show the blurred preview to the receiver until
 * opened, and "Abgelaufen" once they have been viewed that often. A long press runs [onAction].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BubbleContent(
    isMe: Boolean,
    bubbleColor: Color,
    msg: NearbyMessage,
    onImageClick: (String) -> Unit,
    onAction: () -> Unit
) {
    // Own messages sit at the end edge and the partner's at the start; no bubble is wider than 280
    // dp.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        contentAlignment = if (isMe) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // onClick is empty, so a tap on the bubble does nothing and only a long press runs
        // onAction. A tap on a picture goes to the picture's own clickable.
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(bubbleColor)
                .combinedClickable(onClick = {}, onLongClick = onAction)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Pictures and GIFs share one view, "voice" and "audio" show a fixed label, and any
            // other type shows the content text.
            when (msg.mediaType) {
                "image", "gif" -> NearbyBubbleImage(isMe, msg, onImageClick)
                "voice", "audio" -> Text("🎤 Sprachnachricht", color = MaterialTheme.colorScheme.onSurface)
                else -> Text(msg.content.orEmpty(), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
            }
            // For every type except "text", a non-blank content is drawn again below the first
            // line; under pictures, GIFs and voice it acts as a caption.
            if (msg.mediaType != "text" && !msg.content.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(msg.content, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
            }
            // The UTC time of "2026-05-01T18:30:00Z" is shown in the device's time zone; other
            // formats show no time.
            val time = localClockTime(msg.createdAt)
            // localClockTime returns fewer than five characters when it finds no time, so only a
            // full HH:mm result is shown.
            if (time.length == 5) {
                Text(
                    time,
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}

/** "HH:mm" of a UTC timestamp such as "2026-05-01T18:30:00Z", in the device's time zone. */
private fun localClockTime(createdAt: String): String {
    // Takes the text after the first 'T' and cuts it to five characters; with no 'T' it stays
    // empty. A result shorter than five characters is returned as is, and the caller hides it.
    val raw = createdAt.substringAfter('T', "").take(5)
    if (raw.length != 5) return raw
    val utc = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm", java.util.Locale.US).apply {
        timeZone = java.util.TimeZone.getTimeZone("UTC")
    }
    // Only the first 16 characters, the date plus HH:mm, are parsed as UTC, so seconds and the
    // zone suffix are ignored. If parsing fails, raw is returned, which is the UTC time
    // unconverted.
    val date = runCatching { utc.parse(createdAt.take(16)) }.getOrNull() ?: return raw
    // This format uses the device's default zone. For example, 18:30 UTC shows as 20:30 in a zone
    // two hours ahead.
    return java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(date)
}

@Composable
private fun NearbyBubbleImage(isMe: Boolean, msg: NearbyMessage, onImageClick: (String) -> Unit) {
    val url = msg.mediaUrl
    // limit is how many views the receiver gets: 1 for "once", 2 for "twice", and 0 (no limit) for
    // any other mode.
    val limit = when (msg.viewMode) {
        "once" -> 1
        "twice" -> 2
        else -> 0
    }
    // Only the receiver's copy expires. With "twice" and viewCount 1 the picture still opens; at
    // viewCount 2 it shows "Abgelaufen". The sender always sees the picture.
    val expired = !isMe && limit > 0 && msg.viewCount >= limit
    val label = when (msg.viewMode) {
        "once" -> stringResource(R.string.nearby_chat_view_once)
        "twice" -> stringResource(R.string.nearby_chat_view_twice)
        else -> null
    }
    // Expiry is checked before the URL, so an expired picture reads "Abgelaufen" even when it has
    // no URL.
    if (expired || url == null) {
        Text(if (expired) "Abgelaufen" else "Bild nicht verfügbar", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        return
    }
    // The receiver of a limited picture sees only the preview until opening it.
    val thumb = if (!isMe && limit > 0) msg.previewUrl ?: url else url
    // Cropped to a 200 dp square. The tap always passes the full url, not the thumbnail, so the
    // preview dialog shows the real picture.
    AsyncImage(
        model = thumb,
        contentDescription = null,
        modifier = Modifier
            .size(200.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable { onImageClick(url) },
        contentScale = ContentScale.Crop
    )
    // Only "once" and "twice" pictures have a label; the receiver's label adds a hint to tap.
    if (label != null) {
        Spacer(Modifier.height(4.dp))
        Text(if (isMe) label else "$label · Tippen zum Ansehen", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun InputBarRow(
    onAttachActionsClick: () -> Unit,
    onTiltNDropClick: () -> Unit,
    onEmojiPickerClick: () -> Unit,
    messageText: String,
    onMessageTextChange: (String) -> Unit,
    onSend: () -> Unit
) {
    // navigationBarsPadding keeps the row above the system navigation bar.
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onAttachActionsClick) { Icon(Icons.Default.Image, contentDescription = "Bild senden") }
        IconButton(onClick = onEmojiPickerClick) { Icon(Icons.Default.Gif, contentDescription = "GIF senden") }
        IconButton(onClick = onTiltNDropClick) { Icon(Icons.Default.SportsEsports, contentDescription = "Tilt 'n' Drop spielen") }
        OutlinedTextField(
            value = messageText,
            onValueChange = onMessageTextChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Nachricht") },
            shape = RoundedCornerShape(24.dp),
            maxLines = 4
        )
        // Disabled for empty or whitespace-only text, so this button never sends a blank draft.
        IconButton(onClick = onSend, enabled = messageText.isNotBlank()) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Senden", tint = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
private fun ImageSendConfirm(onConfirm: (String) -> Unit, viewMode: String) {
    // Hands the button the current mode in a wrapper whose writes are ignored; only the options
    // can change the mode.
    NearbyImageSendDialogConfirmButton(onConfirm, ForwardedState(viewMode) {})
}

@Composable
private fun ImageSendDismiss(onDismiss: () -> Unit) {
    NearbyImageSendDialogDismissButton(onDismiss)
}

@Composable
private fun ImageSendTitle() {
    Text("Bild senden")
}

@Composable
private fun ImageSendText(viewMode: String, onViewModeChange: (String) -> Unit) {
    // Writes from the options go to onViewModeChange, which sets viewMode in NearbyImageSendDialog
    // and recomposes the dialog with the new choice.
    NearbyImageSendDialogModeOptions(ForwardedState(viewMode, onViewModeChange))
}
