/*
 * Shows one chat screen in Compose and also holds a pinned-messages dialog and a helper that
 * shares a media file. The screen collects many view-model flows: contacts, groups, members,
 * typing, peer state, listen-together and scheduled messages. It combines the chat's display limit
 * and cutoff into one DAO query, whose messages become list items with date headers. Those items
 * fill a reversed LazyColumn below a top bar that switches between selection, search and the
 * normal header, with a composer underneath. Dozens of remembered MutableState flags each open one
 * sheet or dialog drawn after the main Box; callbacks set a flag and clear it on dismiss. Effects
 * handle opening and closing, screenshots, drafts, paging, media preloading and scrolling to the
 * newest message.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.runtime.snapshotFlow
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.webrtc.WebRTCDataChannelManager
import com.pellavio.app.ui.SendDocumentMessage
import com.pellavio.app.ui.sendGifMessage
import com.pellavio.app.ui.sendScreenshotNotice
import com.pellavio.app.ui.addContact
import com.pellavio.app.ui.createPoll
import com.pellavio.app.ui.deleteMessages
import com.pellavio.app.ui.forwardMessages
import com.pellavio.app.ui.leaveGroup
import com.pellavio.app.ui.loadGroupMembers
import com.pellavio.app.ui.loadGroupMessages
import com.pellavio.app.ui.loadGroupMessageReads
import com.pellavio.app.ui.loadOlderMessages
import com.pellavio.app.ui.loadScheduledMessages
import com.pellavio.app.ui.cancelScheduledMessage
import com.pellavio.app.ui.reportUserBlock
import com.pellavio.app.ui.send3DFileMessage
import com.pellavio.app.ui.setMessagePinned
import com.pellavio.app.ui.updateGroup
import com.pellavio.app.ui.MessagesForChatPairing
import com.pellavio.app.ui.SendCodeMessageAction
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import java.io.File

/**
 * A full-screen list of pinned messages with an empty state. Jumping, unpinning and opening media
 * are passed straight through to the caller, which owns both fullscreen URL states. The items
 * write those states, so an image or video opened here shows after the caller reacts to the
 * change.
 */
@Composable
private fun PinnedItemsDialog(
    onDismiss: () -> Unit, pinnedMessages: List<MessageEntity>,
    viewModel: MainViewModel,
    onJump: (MessageEntity) -> Unit, onUnpin: (MessageEntity) -> Unit,
    fullscreenImageUrlDelegate: MutableState<String?>,
    fullscreenVideoUrlDelegate: MutableState<String?>
) {
    // The Scaffold's padding is applied in both branches, so neither the empty state nor the list
    // slides under PinnedItemsDialogTopBar, which gets only the dismiss callback.
    Scaffold(
        topBar = { PinnedItemsDialogTopBar(onDismiss) }
    ) { padding ->
        if (pinnedMessages.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.PushPin, null, Modifier.size(72.dp), Color.Gray.copy(alpha = 0.4f))
                    Spacer(Modifier.height(12.dp))
                    Text("Keine angepinnten Elemente", color = Color.Gray)
                }
            }
        } else {
            // LazyColumn lädt Items on-demand — nur sichtbare Items konsumieren RAM
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding)
            ) {
                // Items are counted by index and keyed by localId, so each pinned message keeps
                // its item state when the order changes. localIds must be unique in this list,
                // because LazyColumn throws on a repeated key. The whole list plus the index is
                // passed on, and the item looks up its own message.
                items(pinnedMessages.size, key = { pinnedMessages[it].localId }) { i ->
                    PinnedItemsDialogItem(
                        pinnedMessages,
                        i,
                        viewModel,
                        onJump,
                        onUnpin,
                        fullscreenImageUrlDelegate,
                        fullscreenVideoUrlDelegate
                    )
                }
            }
        }
    }
}

// Quick Share for all media types
internal suspend fun quickShareMediaFile(url: String, mediaType: String?, context: android.content.Context): Boolean {
    // The download and file work run on Dispatchers.IO, and only starting the chooser switches to
    // Main. The result is true once the chooser has been started and false if any step threw.
    return withContext(Dispatchers.IO) {
        try {
            // The name is the last path segment without its query. For example,
            // "/m/a/clip.MP4?t=9" gives "clip.MP4", and the next line turns that into the
            // extension "mp4".
            val filename = url.substringAfterLast('/').substringBefore('?')
            // With no dot in the name, substringAfterLast returns the default "", so the MIME type
            // then comes only from the mediaType table below.
            val ext = filename.substringAfterLast('.', "").lowercase()
            val mimeType = (if (ext.isNotEmpty()) {
                android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            } else null) ?: when (mediaType) {
                "image" -> "image/*"
                "sticker" -> "image/*"
                "video" -> "video/*"
                "audio", "audio_music" -> "audio/*"
                "pdf", "document", "file" -> "application/pdf"
                "gif" -> "image/gif"
                "multi_image" -> "image/*"
                else -> "application/octet-stream"
            }
            // A name that has a dot is kept unchanged; otherwise an extension is derived from the
            // MIME type. For example, "report" with "application/pdf" becomes "report.pdf". A
            // blank name becomes "media_" plus the current milliseconds. The contains('.') test
            // already rules out a blank name, so the isNotBlank check never changes the outcome.
            val finalFilename = if (filename.contains('.') && filename.isNotBlank()) filename else {
                val mimeType2 = mimeType
                val guessedExt = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType2)
                // The timestamp base is only used when the URL ends in "/" or has nothing after
                // its last slash, so that such a download still gets a file name.
                val base = if (filename.isBlank()) "media_${System.currentTimeMillis()}" else filename
                if (guessedExt != null) "$base.$guessedExt" else "$base.bin"
            }
            // Shared files go to a fixed folder in the cache directory, and the result of mkdirs
            // is not checked. A file with the same name is overwritten, because outputStream
            // truncates it, so sharing the same URL twice reuses one file.
            val dir = java.io.File(context.cacheDir, "quickshare")
            dir.mkdirs()
            val file = java.io.File(dir, finalFilename)
            // Relative paths are resolved against the media server
            val fullUrl = if (url.startsWith("http")) url else "https://media-host.example$url"
            val conn = (java.net.URL(fullUrl).openConnection() as java.net.HttpURLConnection)
            // The timeouts are in milliseconds: 15 seconds to connect and 30 seconds between
            // reads. When either expires, the copy throws and the function returns false.
            conn.connectTimeout = 15000; conn.readTimeout = 30000
            try {
                // Both streams are closed by use. For an error status, getInputStream throws an
                // IOException, so a 404 or 500 ends in the catch below with false.
                conn.inputStream.use { inp -> file.outputStream().use { out -> inp.copyTo(out) } }
            } finally {
                // The connection is disconnected in finally, so it is released even when the copy
                // fails part way.
                conn.disconnect()
            }
            // FileProvider turns the cache file into a content URI. The authority must match a
            // provider the app declares, and that provider's paths must cover the quickshare
            // folder; otherwise getUriForFile throws and the result is false.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file)
            // Starting an activity is UI work, so only this block runs on the main thread. The IO
            // coroutine waits for it before returning true.
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    setType(mimeType)
                    putExtra(android.content.Intent.EXTRA_STREAM, uri)
                    // The read grant lets whichever app the user picks open the content URI, which
                    // it could not read from the app's private cache otherwise.
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // createChooser wraps the send intent, so the system asks which app to use every
                // time instead of using a remembered default.
                context.startActivity(
                    android.content.Intent.createChooser(shareIntent, "Quick Share")
                )
            }
            true
        } catch (e: Exception) {
            // Every failure is logged and turned into false, whether it comes from the network,
            // the file, the provider or the activity start. Callers only see the Boolean.
            Timber.e(e, "quickShareMediaFile failed"); false
        }
    }
}

/**
 * One chat (direct, group or the self-notes chat "self_notes"): header with calls and menu, the
 * message list newest at the bottom, and the composer with attachments and voice recording.
 * Long-pressing a message selects it (reply, copy, pin, edit, share, delete); swiping it right
 * replies to it.
 */
@OptIn(ExperimentalMaterial3Api::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@Composable
fun ChatScreen(
    chatId: String,
    isGroup: Boolean,
    viewModel: MainViewModel,
    userPrefs: State<UserPreferences>,
    navController: NavHostController,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The PowerManager is looked up once and passed to the record gesture and to the message
    // items, which need it for the recording wake lock.
    val powerManager = remember { context.getSystemService(Context.POWER_SERVICE) as PowerManager }
    // "self_notes" is the fixed id of the notes chat. The forward sheet below uses the same id as
    // its notes target, so the two must stay equal.
    val isSelfChat = chatId == "self_notes"
    // Reading userPrefs.value during composition makes the whole screen recompose when a
    // preference changes.
    val prefs = userPrefs.value

    // ── Data ─────────────────────────────────────────────────────────────
    val currentUser = viewModel.currentUser.collectAsState()
    // Falls back to an empty id while no user is loaded, so that myId is never null for the
    // comparisons that follow.
    val myId = currentUser.value?.userId ?: ""
    // remember(viewModel) keeps one flow instance across recompositions. Without it,
    // collectAsState would resubscribe on every recomposition and show the empty initial list
    // again.
    val contacts by remember(viewModel) { viewModel.contacts }.collectAsState(initial = emptyList())
    val contact = contacts.firstOrNull { it.userId == chatId }
    // The group DAO flow is kept the same way. Contact and group are then found by a linear search
    // on chatId in every composition: in a direct chat group is null, and in a group chat contact
    // is normally null.
    val groups by remember(viewModel) { viewModel.groupDao.getAllGroups() }.collectAsState(initial = emptyList())
    val group = groups.firstOrNull { it.groupId == chatId }
    // These stay as State objects, not delegated values, because many children receive the State
    // itself and read it only when they draw.
    val groupMembersMap = viewModel.groupMembers.collectAsState()
    val typingGroupMembers = viewModel.typingGroupMembers.collectAsState()
    val partnerIsTyping = viewModel.partnerIsTyping.collectAsState()
    val contactStatus = viewModel.contactStatus.collectAsState()
    val blockedUsers by viewModel.blockedUsers.collectAsState()
    val p2pStates by viewModel.webRTCDataChannelManager.peerStates.collectAsState()
    // A chat with no entry in the peer map counts as DISCONNECTED.
    val p2pState = p2pStates[chatId] ?: WebRTCDataChannelManager.P2PState.DISCONNECTED
    val listenTogetherActive = viewModel.listenTogetherActive.collectAsState()
    val listenTogetherPlaying = viewModel.listenTogetherIsPlaying.collectAsState()
    val listenTogetherPlaylist = viewModel.listenTogetherPlaylist.collectAsState()
    val savedListenTogetherChatId = viewModel._savedListenTogetherChatId.collectAsState()
    val listenTogetherChatId = viewModel._listenTogetherChatId.collectAsState()
    val savedListenTogetherPlaylist = viewModel.savedListenTogetherPlaylist.collectAsState()
    val scheduledMessages by viewModel.scheduledMessages.collectAsState()
    val pendingChatText by viewModel.pendingChatText.collectAsState()
    val voiceRecordError = viewModel.voiceRecordError.collectAsState()
    val uploadStatus = viewModel.mediaUploadStatus.collectAsState()
    // Self notes take precedence over everything, then the group name, then the contact's name.
    // For example, a direct chat whose contact is not loaded yet shows its raw chatId as the
    // title.
    val title = when {
        isSelfChat -> "Knotes"
        isGroup -> group?.name ?: "Gruppe"
        else -> contact?.displayName ?: chatId
    }
    // Blocking only applies to direct chats, so a group chat never shows the blocked bar.
    val isContactBlocked = !isGroup && blockedUsers.any { it.blockedId == chatId }
    // == true treats a missing contact or a null flag as not banned.
    val amIBlockedByContact = contact?.isBannedByPartner == true

    // The pipeline is rebuilt only when chatId changes. combine emits when either the limit or the
    // cutoff changes, and flatMapLatest then cancels the previous DAO query and subscribes to the
    // new window. For example, raising the limit from 50 to 100 drops the 50-message query, and
    // only the 100-message window feeds the list.
    val messages = remember(chatId) {
        combine(viewModel.getDisplayLimitFlow(chatId), viewModel.getDisplayCutoffFlow(chatId)) { limit, cutoff -> MessagesForChatPairing(limit, cutoff) }
            .flatMapLatest { (limit, cutoff) -> viewModel.messageDao.getMessagesForChatWindow(chatId, cutoff, limit) }
    }.collectAsState(initial = emptyList())
    // Maps each group member's userId to a name (falling back to fakeNumber) and an absolute
    // avatar URL. It is null in direct chats and is rebuilt when the member map changes. If a
    // userId appears twice, associate keeps the later entry.
    val groupSenderLookup = remember(groupMembersMap.value, chatId, isGroup) {
        if (!isGroup) null
        else (groupMembersMap.value[chatId] ?: emptyList()).associate { m ->
            m.userId to GroupSenderDisplay(m.name ?: m.fakeNumber, m.profileImageUrl?.let { viewModel.toAbsoluteUrl(it) }, false)
        }
    }
    // produceState restarts its producer whenever the message list, the sender lookup or myId
    // changes. It starts from an empty list, so until the first items arrive the list shows the
    // empty-chat text.
    val chatItems = produceState(emptyList<ChatListItem>(), messages.value, groupSenderLookup, myId) {
        produceChatItems(myId, groupSenderLookup ?: emptyMap(), messages)
    }
    // Playback order of voice and music messages, oldest first.
    val audioUrls = remember(messages.value) { messages.value.filter { it.mediaType == "audio" }.mapNotNull { it.mediaUrl } }
    // Music messages get their own order, separate from voice messages, so that "next" never jumps
    // between the two kinds.
    val allChatMusicUrls = remember(messages.value) { messages.value.filter { it.mediaType == "audio_music" }.mapNotNull { it.mediaUrl } }
    // zipWithNext pairs each URL with the one after it. For example, [a, b, c] gives {a→b, b→c}.
    // The last URL has no entry, so playback has no next after it, and if a URL repeats, the later
    // pair wins in toMap.
    val audioNextUrlMap = remember(audioUrls) { audioUrls.zipWithNext().toMap() }
    val musicNextUrlMap = remember(allChatMusicUrls) { allChatMusicUrls.zipWithNext().toMap() }
    // Pairs are reversed here for "previous". For example, [a, b, c] gives {b→a, c→b}, so the
    // first track has no predecessor.
    val musicPrevUrlMap = remember(allChatMusicUrls) { allChatMusicUrls.zipWithNext().associate { (a, b) -> b to a } }
    // The chat's music list is pushed to the view model only when it is non-empty. Opening a chat
    // without music therefore leaves the earlier list in place.
    LaunchedEffect(allChatMusicUrls) { if (allChatMusicUrls.isNotEmpty()) setChatMusicUrls(viewModel, allChatMusicUrls, chatId) }

    // ── UI state ─────────────────────────────────────────────────────────
    val listState = rememberLazyListState()
    // A TextFieldValue keeps the selection as well as the text, which lets the edit action put the
    // cursor at the end of the loaded message.
    val textState = remember { mutableStateOf(TextFieldValue("")) }
    // Holds localIds. Any non-empty set switches the top bar to the selection bar and enables the
    // back handler, while isSelectionMode below needs at least two ids.
    val selectedIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val replyToMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val editingMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    // Only debounceSearchQuery writes this. The search results read it instead of the raw query,
    // so they are not recomputed on every keystroke.
    val debouncedSearchQuery = remember { mutableStateOf("") }
    // The position among the search results. The search bar moves it, and every read clamps it to
    // the current result count.
    val searchResultIndex = remember { mutableIntStateOf(0) }
    val showSearch = remember { mutableStateOf(false) }
    // The localId flashed after a jump. The effect further down clears it after 1.5 seconds.
    val replyJumpHighlightLocalId = remember { mutableStateOf<Long?>(null) }
    val emojiPickerMessageId = remember { mutableStateOf<Long?>(null) }
    val fullEmojiPickerMessageId = remember { mutableStateOf<Long?>(null) }
    val reactionDetailsLocalId = remember { mutableStateOf<Long?>(null) }
    val showEmojiPanel = remember { mutableStateOf(false) }
    val showStealthScreenshotInfo = remember { mutableStateOf(false) }
    // These three media URL sets are shared by all message items, so a download that one bubble
    // starts or finishes is seen by the others that show the same URL.
    val activeLoadingMediaUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val loadedMediaUrls = remember { mutableStateOf<Set<String>>(emptySet()) }
    val forcedMediaUrls = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The recording state lives at screen level and is given both to the record gesture and to
    // every message item. There is one recorder, file, sampler job and wake lock per open chat.
    val recordingAmplitudes = remember { mutableStateListOf<Float>() }
    val isRecording = remember { mutableStateOf(false) }
    val recordingWakeLock = remember { mutableStateOf<PowerManager.WakeLock?>(null) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val amplitudeSamplerJob = remember { mutableStateOf<Job?>(null) }
    val isRecordingLocked = remember { mutableStateOf(false) }
    val showDetachedMusicPlayer = remember { mutableStateOf(false) }
    val groupMemberProfileUserId = remember { mutableStateOf<String?>(null) }
    val showChatMenu = remember { mutableStateOf(false) }
    val showGamePickerDialog = remember { mutableStateOf(false) }
    val showListenTogetherPlayer = remember { mutableStateOf(false) }
    val showListenTogetherLibrary = remember { mutableStateOf(false) }
    val showListenTogetherSetup = remember { mutableStateOf(false) }
    val showMediaGallery = remember { mutableStateOf(false) }
    val showPinnedItemsDialog = remember { mutableStateOf(false) }
    val showGroupEditScreen = remember { mutableStateOf(false) }
    val showGroupCalendarSheet = remember { mutableStateOf(false) }
    val showLumisPicker = remember { mutableStateOf(false) }
    val showScheduledMessagesDialog = remember { mutableStateOf(false) }
    val showHelpDialog = remember { mutableStateOf(false) }
    val showReportSheet = remember { mutableStateOf(false) }
    val showContactProfile = remember { mutableStateOf(false) }
    val showGroupInfoScreen = remember { mutableStateOf(false) }
    val showAttachSheet = remember { mutableStateOf(false) }
    val showStickerPanel = remember { mutableStateOf(false) }
    val showSketch = remember { mutableStateOf(false) }
    val showLocationSubMenu = remember { mutableStateOf(false) }
    val showPollDialog = remember { mutableStateOf(false) }
    val showContactPickerDialog = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // The composer's text while the dialog that plans it is open.
    val scheduleText = remember { mutableStateOf<String?>(null) }
    // The selected messages while the sheet that forwards them is open.
    val forwardPicked = remember { mutableStateOf<List<MessageEntity>?>(null) }
    // The own group message whose info (who has read it) is open.
    val messageInfoMessage = remember { mutableStateOf<MessageEntity?>(null) }
    // Set elsewhere when an export starts. The export launcher resets it on cancel, on success and
    // on failure.
    val chatExportInProgress = remember { mutableStateOf(false) }
    val fullscreenImageUrl = remember { mutableStateOf<String?>(null) }
    val fullscreenVideoUrl = remember { mutableStateOf<String?>(null) }
    // Chat backgrounds are kept in a private SharedPreferences file, keyed by chatId, with a URI
    // string as the value.
    val chatBgPrefs = remember { context.getSharedPreferences("chat_backgrounds", Context.MODE_PRIVATE) }
    // The preference is read once per chat. The picker later updates both the preference and this
    // state, so the new picture shows without a reload.
    val chatBgUri = remember(chatId) { mutableStateOf(chatBgPrefs.getString(chatId, null)) }
    // An effect this user starts here; it takes precedence over the global one when the overlay
    // picks what to play.
    val localLumis = remember { mutableStateOf(LumisType.NONE) }
    // With exactly one message selected, the single-message actions apply. Selection mode proper
    // only starts from two.
    val isSelectionMode = selectedIds.value.size > 1

    // ── Lifecycle ────────────────────────────────────────────────────────
    DisposableEffect(chatId) {
        // A direct chat reports its opening in OpenChat, together with loading its history.
        if (isGroup) viewModel.onChatOpened(chatId, isGroup)
        // Leaving marks the chat closed and keeps the composer's text as draft.
        ChatDraftDisposable(viewModel, chatId, textState)
    }
    // With screenshot notices on, a screenshot of a direct chat is told to the partner; with them
    // off, the chat's window forbids screenshots until it is left.
    DisposableEffect(chatId, prefs.screenshotNotices) {
        // Screenshot handling needs an Activity. If the context is not one, no detector is started
        // and no secure flag is set.
        val activity = context as? android.app.Activity
        // The detector only runs for direct chats and never for groups or self notes, because only
        // a direct chat has a single partner to send the notice to.
        val detector = if (prefs.screenshotNotices && activity != null && !isGroup && !isSelfChat) {
            com.pellavio.app.ScreenshotDetector(activity) { viewModel.sendScreenshotNotice(chatId) }.also { it.start() }
        } else null
        // With notices off, the flag is set for every kind of chat, groups and self notes
        // included. ScreenshotDisposable receives the detector, the setting and the window to undo
        // this on dispose.
        if (!prefs.screenshotNotices) activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        ScreenshotDisposable(detector, prefs.screenshotNotices, activity?.window)
    }
    // Runs once per chat. For a group, loadGroupMembers is called first and the group messages
    // load in a child coroutine; a direct chat launches OpenChat as a child. Either way,
    // RestoreChatDraft and loadScheduledMessages do not wait for the message loads.
    LaunchedEffect(chatId) {
        if (isGroup) { viewModel.loadGroupMembers(chatId); launch { viewModel.loadGroupMessages(chatId) } } else launch { OpenChat(viewModel, chatId, isGroup, isSelfChat) }
        // The getter and setter lambdas let RestoreChatDraft read the current composer text when
        // it runs, not the value captured at launch.
        RestoreChatDraft(viewModel, chatId, { textState.value }, { textState.value = it })
        viewModel.loadScheduledMessages()
    }
    LaunchedEffect(pendingChatText) {
        // Text that the view model hands over for this screen is copied into the composer each
        // time pendingChatText changes.
        SyncPendingChatText(viewModel, { pendingChatText }, { textState.value = it })
    }
    // Keyed on the error value, so each new recording error triggers showVoiceRecordError once.
    LaunchedEffect(voiceRecordError.value) { showVoiceRecordError(context, viewModel, voiceRecordError) }
    // Typing is reported (and the draft saved) as the text changes.
    LaunchedEffect(textState.value.text) { if (textState.value.text.isNotEmpty()) NotifyChatTextChanged(viewModel, chatId, textState.value) }
    // A reply or an edit puts the cursor into the composer.
    val textFieldFocusRequester = remember { FocusRequester() }
    // Keyed on both values, so switching from one reply target to another focuses again.
    // requestFocus throws when the requester is not yet attached to the text field, and that is
    // swallowed here.
    LaunchedEffect(replyToMessage.value, editingMessage.value) {
        if (replyToMessage.value != null || editingMessage.value != null) {
            try { ChatScreen33FocusAction(textFieldFocusRequester, keyboardController)(this) } catch (_: Exception) { }
        }
    }
    // The highlight lasts 1500 ms. A new id restarts the effect and so restarts the timer.
    LaunchedEffect(replyJumpHighlightLocalId.value) {
        if (replyJumpHighlightLocalId.value != null) {
            delay(1500)
            replyJumpHighlightLocalId.value = null
        }
    }
    // A group member removed this user from the group: leave the chat.
    val removedFromGroup by viewModel.removedFromGroupSignal.collectAsState()
    // Reacts only in a group chat whose id matches the signal. The signal is consumed before
    // leaving, so it does not fire again when another screen opens.
    LaunchedEffect(removedFromGroup) {
        if (isGroup && removedFromGroup == chatId) {
            viewModel.consumeRemovedFromGroupSignal()
            onBack()
        }
    }
    // Older messages come in when the top of the list is reached.
    val nearTop by remember {
        // The layout is reversed: index 0 sits at the bottom and higher indices lie further up, so
        // a last visible index close to the item count means the top is near. For example, with 60
        // items, a last visible index of 57 meets 57 >= 57. The count includes the typing item.
        derivedStateOf {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 3
        }
    }
    LaunchedEffect(chatId) {
        // Paging only starts once at least 20 messages are loaded. snapshotFlow emits only when
        // the Boolean changes, so the collector sees each false-to-true transition once, not every
        // scroll frame.
        snapshotFlow { nearTop && messages.value.size >= 20 }.collect(OlderMessagesCollector(viewModel, chatId))
    }
    // The partner's online state is refreshed while the chat is open.
    LaunchedEffect(chatId) { RefreshContactStatusPeriodically(isGroup, isSelfChat, viewModel, chatId) }
    // Media of the first screen and, once scrolling settles, of the visible messages load ahead.
    LaunchedEffect(chatId, messages.value.isNotEmpty()) { preloadInitialMedia(listState, viewModel, chatId, messages) }
    // Runs for the whole time the chat is open and watches the visible range of listState; it
    // restarts only when chatId changes.
    LaunchedEffect(chatId) { observeVisibleRange(listState, viewModel, chatId, messages) }
    // New own messages scroll the list to the bottom.
    val newestLocalId = messages.value.lastOrNull()?.localId
    LaunchedEffect(newestLocalId) {
        // Every change of the newest localId triggers this effect. The jump only happens while the
        // first visible index is at most 2, counting the typing item, so a user reading older
        // messages is not pulled down.
        if (newestLocalId != null && listState.firstVisibleItemIndex <= 2) listState.animateScrollToItem(0)
    }

    // ── Search ───────────────────────────────────────────────────────────
    LaunchedEffect(searchQuery.value) { debounceSearchQuery(searchQuery, debouncedSearchQuery) }
    // Only text messages match, by case-insensitive substring, and the results are indices into
    // chatItems. For example, "hi" finds "Hi there". A query of only spaces trims to empty and
    // gives no results.
    val searchResults = remember(chatItems.value, debouncedSearchQuery.value) {
        val q = debouncedSearchQuery.value.trim()
        if (q.isEmpty()) emptyList()
        else chatItems.value.indices.filter { i ->
            val it = chatItems.value[i]
            it is ChatListItem.Message && it.entity.content?.contains(q, ignoreCase = true) == true && it.entity.mediaType == "text"
        }
    }
    LaunchedEffect(searchResults, searchResultIndex.intValue) {
        // Each index is shifted by one because the typing item sits at list index 0, ahead of the
        // chat items.
        ChatScreen33SearchScroll(searchResults.map { it + 1 }, listState, searchResultIndex)(this)
    }
    // Clamps the result index before reading. With 3 results and an index of 5, coerceIn(0, 2)
    // gives 2; with no results, the range is (0, 0) and getOrNull(0) returns null, so nothing is
    // marked.
    val currentSearchResultLocalId = searchResults.getOrNull(searchResultIndex.intValue.coerceIn(0, (searchResults.size - 1).coerceAtLeast(0)))
        ?.let { (chatItems.value.getOrNull(it) as? ChatListItem.Message)?.entity?.localId }

    // ── Sending ──────────────────────────────────────────────────────────
    val reply = replyToMessage.value
    // All fields are null when there is no reply, so media sent then carries no quote.
    val pendingReply = MainViewModel.PendingMediaReply(reply?.content, reply?.senderId, reply?.mediaType, reply?.messageId)
    // Clears the reply right after handing off the send, so the next attachment does not quote the
    // same message.
    val sendMedia: (Uri, String) -> Unit = { uri, type ->
        // The view model sends into a group when chatId names one.
        viewModel.sendMediaMessage(chatId, uri, type, pendingReply.content, pendingReply.senderId, pendingReply.mediaType, pendingReply.messageId)
        replyToMessage.value = null
    }
    // Blank text sends nothing and keeps the editing and reply state. An edit takes precedence
    // over a reply. In a group, a plain message goes through sendGroupMessage, while a reply goes
    // through sendMessage with the group's chatId.
    val sendText: () -> Unit = {
        val text = textState.value.text.trim()
        val editing = editingMessage.value
        if (text.isNotEmpty()) {
            if (editing != null) {
                viewModel.editMessage(editing.localId, text)
                editingMessage.value = null
            } else if (isGroup) {
                if (reply == null) viewModel.sendGroupMessage(chatId, text)
                else viewModel.sendMessage(chatId, text, reply.content, reply.senderId, reply.mediaType, reply.messageId)
            } else {
                viewModel.sendMessage(chatId, text, reply?.content, reply?.senderId, reply?.mediaType, reply?.messageId)
            }
            // After any successful send or edit, the composer, the reply and the stored draft are
            // all cleared. The empty draft has to be saved here because the text-change effect
            // skips empty text.
            textState.value = TextFieldValue("")
            replyToMessage.value = null
            viewModel.saveChatDraft(chatId, "")
        }
    }

    // ── Launchers ────────────────────────────────────────────────────────
    val openImageEditor: (Uri) -> Unit = { uri ->
        navController.navigate("image_editor?uri=${Uri.encode(uri.toString())}&chatId=${Uri.encode(chatId)}&partnerId=${Uri.encode(chatId)}")
    }
    // Several pictures can be picked at once. Cancelling gives an empty list, which only closes
    // the sheet.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        showAttachSheet.value = false
        // The pictures go through the editor, which finds all of them here.
        if (uris.isNotEmpty()) {
            // The reply is cleared in the UI at once; its data is still in pendingReply, which was
            // captured before this point.
            replyToMessage.value = null
            // Stores all picked URIs as strings on the current back-stack entry under
            // IMAGE_EDITOR_URIS_KEY, then navigates. The list starts with the URI passed in, which
            // may differ from the picked first one, and the remaining URIs follow unchanged.
            val openAll: (Uri) -> Unit = { first ->
                navController.currentBackStackEntry?.savedStateHandle?.set(IMAGE_EDITOR_URIS_KEY, (listOf(first) + uris.drop(1)).map { it.toString() })
                openImageEditor(first)
            }
            // With a reply, the first picture (the one that answers) comes cropped and the reply waits in the view model.
            if (reply != null) scope.launch { sendPendingMediaReply(openAll, viewModel, pendingReply, isGroup, chatId, uris.first(), context) }
            else openAll(uris.first())
        }
    }
    // A single video goes to the video editor. Several videos are each sent directly as "video"
    // without editing, and an empty pick does nothing.
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        showAttachSheet.value = false
        when {
            uris.isEmpty() -> Unit
            uris.size == 1 -> navController.navigate("chat_video_editor?uri=${Uri.encode(uris.first().toString())}&chatId=${Uri.encode(chatId)}&isGroup=$isGroup")
            else -> uris.forEach { sendMedia(it, "video") }
        }
    }
    // Picked music is sent as "audio_music", which puts it into the chat's music order rather than
    // the voice order.
    val audioMusicLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        showAttachSheet.value = false
        uri?.let { sendMedia(it, "audio_music") }
    }
    // A picked audio file is sent as "audio", so it joins the voice-message playback order.
    val audioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        showAttachSheet.value = false
        uri?.let { sendMedia(it, "audio") }
    }
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        showAttachSheet.value = false
        // Sends the document in a screen-scope coroutine. SendDocumentMessage returns an action
        // that is invoked at once.
        if (uri != null) scope.launch { SendDocumentMessage(viewModel, uri, chatId, isGroup)() }
    }
    val codeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        showAttachSheet.value = false
        // Code files follow the same path as documents, through SendCodeMessageAction.
        if (uri != null) scope.launch { SendCodeMessageAction(viewModel, uri, chatId, isGroup)() }
    }
    // A picked 3D file waits here until its price is set.
    val pending3DUri = remember { mutableStateOf<Uri?>(null) }
    // Cancelling yields null, which leaves the price dialog closed; a picked URI opens it.
    val threeDLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        showAttachSheet.value = false
        pending3DUri.value = uri
    }
    // The location choices only open after the permission is granted. A refusal shows a toast and
    // leaves the sheet as it is.
    val locationPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) showLocationSubMenu.value = true
        else Toast.makeText(context, "Ohne Standortfreigabe kann kein Standort gesendet werden", Toast.LENGTH_SHORT).show()
    }
    // The picked background is copied on Dispatchers.IO. Nothing is saved if the copy returns
    // null.
    val chatBgPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // The picture is copied into the app, so it stays when the gallery entry goes.
            val stored = withContext(Dispatchers.IO) {
                try {
                    val dir = File(context.filesDir, "chat_backgrounds").apply { mkdirs() }
                    // There is one file per hash of chatId, overwritten whenever a new picture is
                    // picked for that chat. The hash can be negative, which simply becomes part of
                    // the name.
                    val file = File(dir, "bg_${chatId.hashCode()}.jpg")
                    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                    Uri.fromFile(file).toString()
                } catch (_: Exception) { null }
            }
            if (stored != null) {
                // apply() writes the preference asynchronously. The state is updated at once, so
                // the new picture shows immediately.
                chatBgPrefs.edit().putString(chatId, stored).apply()
                chatBgUri.value = stored
            }
        }
    }
    // The user picks where to save an HTML file. Cancelling only clears the in-progress flag.
    val chatExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/html")) { uri ->
        if (uri == null) {
            chatExportInProgress.value = false
        } else scope.launch {
            try {
                // Reads the chat's complete history from the DAO with first(), not only the
                // currently loaded window.
                val all = withContext(Dispatchers.IO) { viewModel.messageDao.getMessagesForChat(chatId).first() }
                val html = chatExportHtml(title, all, myId)
                // Kotlin's toByteArray encodes as UTF-8. If openOutputStream returns null, nothing
                // is written, yet the success toast still follows.
                withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)?.use { it.write(html.toByteArray()) } }
                showChatExportedToast(context)
            } catch (e: Exception) {
                showChatExportFailedToast(context, e)
            } finally {
                // finally clears the flag after both success and failure, so the export can be
                // started again.
                chatExportInProgress.value = false
            }
        }
    }
    // Granting the permission does nothing further, so the user has to start the recording again.
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(context, "Für Sprachnachrichten wird das Mikrofon benötigt", Toast.LENGTH_SHORT).show()
    }

    // ── Voice recording ──────────────────────────────────────────────────
    // The record control: hold to record, release to send, slide up to lock, slide left to
    // cancel (RecordingGesture).
    val recordModifier = Modifier.pointerInput(chatId, isGroup) {
        // The handler restarts only when chatId or isGroup changes. Other values it is given, such
        // as the send-sound preference, are the ones current when it last started.
        recordingPointerHandler(
            context, micPermLauncher, isRecording, isRecordingLocked, viewModel, chatId, recordingAmplitudes,
            prefs.chatSoundSend, isGroup, recorder, replyToMessage, amplitudeSamplerJob, recordingWakeLock,
            recordingFile, powerManager, scope
        )
    }
    // When the screen leaves composition, an unfinished recording is cancelled, not sent.
    DisposableEffect(Unit) {
        onDispose {
            if (isRecording.value) cancelRecording(viewModel, context, recordingAmplitudes, recorder, isRecording, isRecordingLocked, amplitudeSamplerJob, recordingWakeLock, recordingFile)
        }
    }

    // ── Layout ───────────────────────────────────────────────────────────
    val bubbleColor = Color(prefs.bubbleColor)
    val partnerBubbleColor = Color(prefs.bubbleColorPartner)
    val bubbleColor2 = Color(prefs.bubbleColor2)
    val partnerBubbleColor2 = Color(prefs.bubbleColorPartner2)
    // A per-chat background takes precedence over the global one, and a blank global URI means no
    // picture.
    val backgroundUri = chatBgUri.value ?: prefs.chatBackgroundUri.ifBlank { null }
    val globalLumis by viewModel.globalLumis.collectAsState()

    // Back is intercepted only while something is selected or search is open. Selection is cleared
    // first, so a second back press then closes the search.
    BackHandler(enabled = selectedIds.value.isNotEmpty() || showSearch.value) {
        if (selectedIds.value.isNotEmpty()) {
            selectedIds.value = emptySet()
            emojiPickerMessageId.value = null
        } else {
            showSearch.value = false
            searchQuery.value = ""
        }
    }

    // Layers from bottom to top: the background picture, the Scaffold, the scrub bar, and the
    // effect overlay over everything.
    Box(Modifier.fillMaxSize()) {
        if (backgroundUri != null) {
            // The picture is drawn at 60% opacity, and the Scaffold turns transparent so that it
            // shows through.
            AsyncImage(model = backgroundUri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.6f)
        }
        Scaffold(
            containerColor = if (backgroundUri != null) Color.Transparent else MaterialTheme.colorScheme.background,
            topBar = {
                when {
                    // Precedence: a selection overrides search, and search overrides the normal
                    // header. single is a message only when exactly one id is selected; with
                    // several, singleOrNull is null and no localId equals it.
                    selectedIds.value.isNotEmpty() -> ChatSelectionTopBar(
                        count = selectedIds.value.size,
                        single = messages.value.firstOrNull { it.localId == selectedIds.value.singleOrNull() },
                        myId = myId,
                        onClose = { selectedIds.value = emptySet(); emojiPickerMessageId.value = null },
                        onReply = { m -> replyToMessage.value = m; selectedIds.value = emptySet(); emojiPickerMessageId.value = null },
                        onCopy = {
                            val text = messages.value.filter { it.localId in selectedIds.value }.mapNotNull { it.content?.takeIf { c -> c.isNotBlank() } }.joinToString("\n")
                            clipboard.setText(AnnotatedString(text))
                            Toast.makeText(context, "Kopiert", Toast.LENGTH_SHORT).show()
                            selectedIds.value = emptySet(); emojiPickerMessageId.value = null
                        },
                        onPin = { m ->
                            val serverId = m.messageId
                            if (serverId != null) scope.launch { viewModel.setMessagePinned(!m.isPinned, m.localId, serverId, chatId) }
                            selectedIds.value = emptySet(); emojiPickerMessageId.value = null
                        },
                        onEdit = { m ->
                            editingMessage.value = m
                            val t = m.content.orEmpty()
                            textState.value = TextFieldValue(t, TextRange(t.length))
                            selectedIds.value = emptySet(); emojiPickerMessageId.value = null
                        },
                        onShare = { m -> viewModel.shareMessage(m); selectedIds.value = emptySet(); emojiPickerMessageId.value = null },
                        onDelete = { showDeleteConfirm.value = true },
                        onForward = {
                            forwardPicked.value = messages.value.filter { it.localId in selectedIds.value }
                            selectedIds.value = emptySet(); emojiPickerMessageId.value = null
                        },
                        onInfo = if (isGroup) { m -> messageInfoMessage.value = m; selectedIds.value = emptySet(); emojiPickerMessageId.value = null } else null
                    )
                    // The search bar receives the query and index states directly, so stepping
                    // through results changes searchResultIndex and scrolls through the effect
                    // above.
                    showSearch.value -> ChatSearchTopBar(
                        query = searchQuery,
                        resultCount = searchResults.size,
                        resultIndex = searchResultIndex,
                        onClose = { showSearch.value = false; searchQuery.value = "" }
                    )
                    else -> TopAppBar(
                        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                        title = {
                            ChatHeaderContent(
                                isGroup = isGroup, isSelfChat = isSelfChat, contact = contact,
                                showContactProfile = showContactProfile, viewModel = viewModel, chatId = chatId,
                                showGroupInfoScreen = showGroupInfoScreen,
                                groupImageUrl = group?.groupImageUrl, title = title, p2pState = p2pState,
                                typingGroupMembers = typingGroupMembers, groupMembersMap = groupMembersMap,
                                partnerIsTyping = partnerIsTyping, contactStatus = contactStatus
                            )
                        },
                        actions = {
                            ChatScreenTopBarActions(
                                viewModel = viewModel, isSelfChat = isSelfChat, isGroup = isGroup, contact = contact,
                                chatId = chatId, title = title, groupName = group?.name ?: title,
                                groupMembersMap = groupMembersMap, showGamePickerDialog = showGamePickerDialog,
                                listenTogetherActive = listenTogetherActive, listenTogetherChatId = listenTogetherChatId,
                                showListenTogetherPlayer = showListenTogetherPlayer, listenTogetherPlaying = listenTogetherPlaying,
                                showChatMenu = showChatMenu, listenTogetherPlaylist = listenTogetherPlaylist,
                                savedListenTogetherChatId = savedListenTogetherChatId, savedListenTogetherPlaylist = savedListenTogetherPlaylist,
                                allChatMusicUrls = allChatMusicUrls, isContactBlocked = isContactBlocked,
                                amIBlockedByContact = amIBlockedByContact, chatBgPickerLauncher = chatBgPickerLauncher,
                                chatExportLauncher = chatExportLauncher, searchQuery = searchQuery,
                                searchResultIndex = searchResultIndex, showSearch = showSearch,
                                showMediaGallery = showMediaGallery, showPinnedItemsDialog = showPinnedItemsDialog,
                                showListenTogetherLibrary = showListenTogetherLibrary, showDetachedMusicPlayer = showDetachedMusicPlayer,
                                showListenTogetherSetup = showListenTogetherSetup, showGroupEditScreen = showGroupEditScreen,
                                showGroupCalendarSheet = showGroupCalendarSheet, showLumisPicker = showLumisPicker,
                                chatBgUri = chatBgUri, chatExportInProgress = chatExportInProgress,
                                showScheduledMessagesDialog = showScheduledMessagesDialog, showHelpDialog = showHelpDialog,
                                showReportSheet = showReportSheet,
                                onNavigateToVideoCall = { navController.navigate(if (viewModel.activeCallType.value == "VOICE") "voice_call/$chatId" else "video_call/$chatId") }
                            )
                        }
                    )
                }
            },
            bottomBar = {
                Column(Modifier.imePadding().navigationBarsPadding()) {
                    // The upload row is shown in every state except Idle, animated in and out.
                    AnimatedVisibility(uploadStatus.value != MainViewModel.MediaUploadStatus.Idle) { UploadStatusRow(uploadStatus) }
                    // The banner only counts scheduled messages for this chat; scheduledMessages
                    // holds those of every chat.
                    if (scheduledMessages.any { it.chatId == chatId }) {
                        Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                            ScheduledMessagesBanner(scheduledMessages.filter { it.chatId == chatId }, showScheduledMessagesDialog)()
                        }
                    }
                    // The link preview follows the composer text and is hidden while editing or
                    // when either side has blocked the other.
                    if (!isContactBlocked && !amIBlockedByContact && editingMessage.value == null) ChatLinkPreviewBar(viewModel, textState.value.text)
                    // A block on either side replaces the whole composer with a bar, so no text,
                    // attachment or recording can be started from here.
                    when {
                        isContactBlocked -> ChatBlockedBar("Du hast diesen Kontakt blockiert.")
                        amIBlockedByContact -> ChatBlockedBar("Du kannst diesem Kontakt keine Nachrichten senden.")
                        else -> ChatComposer(
                            textState = textState,
                            replyTo = replyToMessage.value,
                            replyToName = replyToMessage.value?.let { if (it.senderId == myId) "Du" else contact?.displayName ?: groupSenderLookup?.get(it.senderId)?.name },
                            editing = editingMessage.value,
                            isRecording = isRecording.value,
                            isRecordingLocked = isRecordingLocked.value,
                            recordModifier = recordModifier,
                            amplitudes = recordingAmplitudes,
                            enterToSend = prefs.enterToSend,
                            focusRequester = textFieldFocusRequester,
                            onCancelReply = { replyToMessage.value = null },
                            onCancelEdit = { editingMessage.value = null; textState.value = TextFieldValue("") },
                            onAttach = { keyboardController?.hide(); showLocationSubMenu.value = false; showAttachSheet.value = true },
                            onSend = sendText,
                            onStopRecording = {
                                stopAndSend(viewModel, chatId, context, recordingAmplitudes, prefs.chatSoundSend, isGroup, recorder, isRecording,
                                    isRecordingLocked, replyToMessage, amplitudeSamplerJob, recordingWakeLock, recordingFile)
                            },
                            onCancelRecording = {
                                cancelRecording(viewModel, context, recordingAmplitudes, recorder, isRecording, isRecordingLocked,
                                    amplitudeSamplerJob, recordingWakeLock, recordingFile)
                            },
                            onSchedule = { scheduleText.value = textState.value.text.trim() },
                            showEmojiPanel = showEmojiPanel
                        )
                    }
                    // The emoji panel needs the same block checks, because its flag can still be
                    // set when a block arrives.
                    if (showEmojiPanel.value && !isContactBlocked && !amIBlockedByContact) {
                        EmojiPanel(
                            viewModel = viewModel,
                            onEmojiSelected = { emoji -> textState.value = textState.value.insertEmoji(emoji) },
                            onGifSelected = { url -> showEmojiPanel.value = false; viewModel.sendGifMessage(chatId, isGroup, url) },
                            onLumisClick = { type -> showEmojiPanel.value = false; localLumis.value = type; viewModel.sendLumisToChat(chatId, isGroup, type) }
                        )
                    }
                }
            }
        ) { padding ->
            LazyColumn(
                state = listState,
                reverseLayout = true,
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                // One snapshot of the items is used for both the count and the keys, so both read
                // the same list in this layout pass.
                val itemsNow = chatItems.value
                // The typing bubble is the list's first item (at the bottom); the messages follow
                // one index later, which the jumps below allow for.
                item(key = "typing") {
                    // The typing item is always in the list, even when nobody is typing, which
                    // keeps every message index shifted by one.
                    ChatScreenTypingItem(isGroup, chatId, isSelfChat, contact, typingGroupMembers, partnerIsTyping, groupMembersMap)(this)
                }
                // Headers are keyed by their text plus their index, because the same date text can
                // appear more than once. A header's key therefore changes whenever items are
                // inserted before it, while message keys stay stable through localId.
                items(
                    count = itemsNow.size,
                    key = { i ->
                        when (val it = itemsNow[i]) {
                            is ChatListItem.DateHeader -> "d_" + it.dateText + "_" + i
                            is ChatListItem.Message -> "m_" + it.entity.localId
                        }
                    }
                ) { i ->
                    ChatScreenItemContent(
                        items = itemsNow, currentSearchResultLocalId = currentSearchResultLocalId, chatId = chatId, isGroup = isGroup,
                        showStealthScreenshotInfo = showStealthScreenshotInfo, selectedIds = selectedIds, searchQuery = searchQuery,
                        replyJumpHighlightLocalId = replyJumpHighlightLocalId, currentUserForSound = currentUser, scope = scope,
                        avatarSizeMultiplier = prefs.avatarSize, emojiPickerMessageId = emojiPickerMessageId,
                        fullEmojiPickerMessageId = fullEmojiPickerMessageId, replyToMessage = replyToMessage,
                        showEmojiPanel = showEmojiPanel, contact = contact, audioNextUrlMap = audioNextUrlMap,
                        musicPrevUrlMap = musicPrevUrlMap, musicNextUrlMap = musicNextUrlMap, bubbleColor = bubbleColor,
                        partnerBubbleColor = partnerBubbleColor, bubbleColor2 = bubbleColor2, partnerBubbleColor2 = partnerBubbleColor2,
                        chatItems = chatItems, listState = listState, viewModel = viewModel, isSelectionMode = isSelectionMode,
                        onOpenDocument = { url, name -> navController.openViewer("document_viewer", url, name) },
                        onOpenCode = { url, name -> navController.openViewer("code_viewer", url, name) },
                        onNavigateTo3DViewer = { url, name, texture ->
                            navController.navigate("fullscreen_3d/${Uri.encode(url)}/${Uri.encode(name)}?textureUrl=${Uri.encode(texture)}")
                        },
                        onNavigateToContent = { id -> navController.navigate("content_view/$id") },
                        onNavigateToSpark = { id -> viewModel.setPendingSparkId(id); navController.navigate("sparks_feed") },
                        onNavigateToCoins = { navController.navigate("coins") },
                        onNavigateToLiveMaps = { id -> navController.navigate("live_maps/$id") },
                        onNavigateToGames = { partner, _ ->
                            viewModel.setPreselectedGamePartner(partner, contact?.displayName ?: partner)
                            navController.navigate("games")
                        },
                        fontSizeMultiplier = prefs.fontSize, allChatMusicUrls = allChatMusicUrls, context = context,
                        powerManager = powerManager, recordingScope = scope, reactionDetailsLocalId = reactionDetailsLocalId,
                        activeLoadingMediaUrls = activeLoadingMediaUrls, loadedMediaUrls = loadedMediaUrls,
                        forcedMediaUrls = forcedMediaUrls, recordingAmplitudes = recordingAmplitudes, isRecording = isRecording,
                        recordingWakeLock = recordingWakeLock, recorder = recorder, recordingFile = recordingFile,
                        amplitudeSamplerJob = amplitudeSamplerJob, isRecordingLocked = isRecordingLocked,
                        showDetachedMusicPlayer = showDetachedMusicPlayer, groupMemberProfileUserId = groupMemberProfileUserId
                    )(this, i)
                }
                // Fills the viewport with the empty-chat text. It also shows briefly before the
                // first items arrive.
                if (itemsNow.isEmpty()) {
                    item {
                        Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                if (isSelfChat) "Schreib dir selbst Notizen, Links und Dateien." else "Noch keine Nachrichten",
                                color = Color.Gray
                            )
                        }
                    }
                }
            }
        }

        // Scrub bar at the right edge: shown while the list moves or is dragged; dragging jumps
        // through the chat and pauses briefly on each date.
        val scrubDragging = remember { mutableStateOf(false) }
        // The track height in pixels, set from onSizeChanged and used to place the thumb.
        val scrubTrackHeight = remember { mutableFloatStateOf(0f) }
        val scrubFraction = remember { mutableFloatStateOf(0f) }
        // Speed factor for the scrub drag. A value of 0 marks a pause on a date, and the effect
        // below sets it back to 2.5.
        val scrubSpeed = remember { Animatable(1f) }
        // The last date header passed while dragging; -1 means none yet.
        val scrubLastSeparator = remember { mutableIntStateOf(-1) }
        val totalChatItems = chatItems.value.size
        val scrubVisible = remember { mutableStateOf(false) }
        // The bar appears while the list scrolls or is dragged. Once both stop it hides after 1.5
        // seconds, and new scrolling restarts the effect and cancels that delay.
        LaunchedEffect(listState.isScrollInProgress, scrubDragging.value) {
            if (listState.isScrollInProgress || scrubDragging.value) scrubVisible.value = true
            else { delay(1500); scrubVisible.value = false }
        }
        // After the pause on a date the thumb moves on again.
        LaunchedEffect(scrubSpeed) {
            // Animatable.value is snapshot state, so this flow emits when the speed reaches 0
            // during a drag. After 350 ms the speed animates to 2.5 over 200 ms.
            snapshotFlow { scrubSpeed.value == 0f && scrubDragging.value }.collect { paused ->
                if (paused) { delay(350); scrubSpeed.animateTo(2.5f, tween(200)) }
            }
        }
        // The bar only appears for more than 30 items, which also keeps the divisions below away
        // from zero.
        if (totalChatItems > 30 && scrubVisible.value) {
            Box(
                Modifier.align(Alignment.CenterEnd).padding(top = 96.dp, bottom = 120.dp).fillMaxHeight().width(28.dp)
                    .onSizeChanged { scrubTrackHeight.floatValue = it.height.toFloat() }
                    .pointerInput(totalChatItems) {
                        // A new drag handler is built each time pointerInput restarts, which
                        // happens whenever the item count changes.
                        ChatScreenDragHandler(scope, scrubDragging, scrubTrackHeight, scrubFraction, scrubSpeed, totalChatItems, chatItems, scrubLastSeparator, listState).run { invoke() }
                    }
            ) {
                // Outside a drag, the fraction follows the list. For example, a first visible
                // index of 50 with 101 items gives 50 / 100 = 0.5. coerceAtLeast(1) keeps the
                // divisor positive.
                val thumbFraction = if (scrubDragging.value) scrubFraction.floatValue
                else (listState.firstVisibleItemIndex.toFloat() / (totalChatItems - 1).coerceAtLeast(1))
                Box(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().fillMaxHeight()
                ) {
                    // The thumb's top padding is the fraction times the track height minus the 48
                    // dp thumb, never negative. For example, with a 1000 px track and 144 px of
                    // thumb, a fraction of 0.5 gives 428 px.
                    Box(
                        Modifier.align(Alignment.TopCenter)
                            .padding(top = with(LocalDensity.current) { (thumbFraction * (scrubTrackHeight.floatValue - 48.dp.toPx()).coerceAtLeast(0f)).toDp() })
                            .width(6.dp).height(48.dp)
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.7f), RoundedCornerShape(3.dp))
                    )
                }
            }
            if (scrubDragging.value) {
                // Maps the drag fraction to an item index. For example, 0.25 with 41 items gives
                // 10, and coerceIn keeps the result between 0 and 40.
                val idx = (scrubFraction.floatValue * (totalChatItems - 1)).toInt().coerceIn(0, totalChatItems - 1)
                // The date of the item under the thumb: the nearest header above it.
                val label = chatItems.value.drop(idx).firstOrNull { it is ChatListItem.DateHeader }?.let { (it as ChatListItem.DateHeader).dateText }
                // No label is shown when no date header lies at or after that index.
                if (label != null) {
                    Surface(shape = RoundedCornerShape(12.dp), tonalElevation = 6.dp, modifier = Modifier.align(Alignment.Center)) {
                        Text(label, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    }
                }
            }
        }

        // Lumis effect of this chat (own or received) over everything.
        val lumisNow = if (localLumis.value != LumisType.NONE) localLumis.value else globalLumis
        // The own effect plays first. onComplete clears whichever one was shown, so a global
        // effect that was hidden by the own one plays afterwards.
        if (lumisNow != LumisType.NONE) {
            LumisPlayer(
                type = lumisNow,
                onComplete = {
                    if (localLumis.value != LumisType.NONE) localLumis.value = LumisType.NONE else viewModel.onGlobalLumisDismissed()
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    // ── Sheets and dialogs ───────────────────────────────────────────────
    if (showAttachSheet.value) {
        // skipPartiallyExpanded opens the sheet at full height straight away.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { showAttachSheet.value = false; showLocationSubMenu.value = false }, sheetState = sheetState) {
            // All launchers and flags go into one AttachSheetContent. Each launcher result closes
            // the sheet itself.
            val attach = AttachSheetContent(
                context, chatId, isGroup, viewModel, { id -> navController.navigate("live_maps/$id") },
                showLocationSubMenu, showAttachSheet, imageLauncher, videoLauncher, audioMusicLauncher, audioLauncher,
                documentLauncher, codeLauncher, locationPermLauncher, threeDLauncher,
                { navController.navigate("chat_video_editor?chatId=${Uri.encode(chatId)}&isGroup=$isGroup") },
                showPollDialog, showContactPickerDialog, replyToMessage, showStickerPanel, showSketch
            )
            // The content is invoked with the sheet's content scope as its receiver.
            with(attach) { invoke() }
        }
    }
    if (showStickerPanel.value) {
        ChatStickerPanel(viewModel, chatId, onDismiss = { showStickerPanel.value = false })
    }
    if (showSketch.value) {
        ChatSketchDialog(viewModel, chatId, isGroup, onDismiss = { showSketch.value = false })
    }
    // The price dialog is shown while a 3D URI is pending. The price text and the file name are
    // remembered per URI, so a new pick starts empty.
    pending3DUri.value?.let { uri ->
        val priceText = remember(uri) { mutableStateOf("") }
        val name = remember(uri) { viewModel.getOriginalName(uri) ?: "3D-Datei" }
        Dialog(onDismissRequest = { pending3DUri.value = null }) {
            // Text that is not a number counts as price 0.
            ThreeDPriceDialogSurface(
                filename = name,
                price = priceText.value.toIntOrNull() ?: 0,
                priceText = priceText,
                onDismiss = { pending3DUri.value = null },
                onConfirm = { price ->
                    pending3DUri.value = null
                    scope.launch { viewModel.send3DFileMessage(null, chatId, isGroup, uri, price) }
                }
            )
        }
    }
    // Bots are left out of the targets, while every group and the notes chat are offered.
    // onForwardTo itself does not clear forwardPicked.
    forwardPicked.value?.let { picked ->
        ForwardSheet(
            contacts = contacts.filter { !it.isBot }.map { c -> ForwardTarget(c.userId, c.displayName, c.profileImageUrl?.let { viewModel.toAbsoluteUrl(it) }, false) },
            groups = groups.map { g -> ForwardTarget(g.groupId, g.name, g.groupImageUrl?.let { viewModel.toAbsoluteUrl(it) }, true) },
            notes = listOf(ForwardTarget("self_notes", "Knotes", null, false)),
            onForwardTo = { t ->
                viewModel.forwardMessages(picked, t.id, t.isGroup)
                Toast.makeText(context, "Weitergeleitet an ${t.name}", Toast.LENGTH_SHORT).show()
            },
            onDismiss = { forwardPicked.value = null }
        )
    }
    // Opens with the text taken when scheduling was pressed. Only a successful schedule clears the
    // composer, the reply and the draft.
    scheduleText.value?.let { text ->
        ScheduleMessageDialog(
            text = text, replyTo = replyToMessage.value, viewModel = viewModel, chatId = chatId,
            onScheduled = { textState.value = TextFieldValue(""); replyToMessage.value = null; viewModel.saveChatDraft(chatId, "") },
            onDismiss = { scheduleText.value = null }
        )
    }
    // The count reads the live selection, so the title and the deleted set are the same ids.
    if (showDeleteConfirm.value) {
        val count = selectedIds.value.size
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text(if (count == 1) "Nachricht löschen?" else "$count Nachrichten löschen?") },
            text = { Text("Die Nachrichten werden für alle im Chat gelöscht.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteMessages(selectedIds.value)
                    selectedIds.value = emptySet()
                    emojiPickerMessageId.value = null
                    showDeleteConfirm.value = false
                }) { Text("Löschen", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("Abbrechen") } }
        )
    }
    // Opened from the info action, which the selection bar offers only in groups.
    messageInfoMessage.value?.let { m ->
        // The previous message's readers are cleared first, so they never show under this one.
        LaunchedEffect(m.localId) { viewModel._groupMessageReads.value = emptyList(); m.messageId?.let { viewModel.loadGroupMessageReads(chatId, it) } }
        // Collected here so the dialog redraws as the readers arrive.
        val reads by viewModel.groupMessageReads.collectAsState()
        Dialog(onDismissRequest = { messageInfoMessage.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            MessageInfoDialogContent(reads, groupMembersMap.value[chatId] ?: emptyList(), { messageInfoMessage.value = null }, currentUser, m).Content()
        }
    }
    // Only pinned messages in the loaded window are shown, newest pin first. A message without
    // pinnedAt is sorted by its timestamp.
    if (showPinnedItemsDialog.value) {
        Dialog(onDismissRequest = { showPinnedItemsDialog.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            val pinned = messages.value.filter { it.isPinned }.sortedByDescending { it.pinnedAt ?: it.timestamp }
            // A jump scrolls to the item's index plus one for the typing item, then flashes it. A
            // message outside the loaded items leaves the list where it is.
            PinnedItemsDialog(
                onDismiss = { showPinnedItemsDialog.value = false },
                pinnedMessages = pinned,
                viewModel = viewModel,
                onJump = { m ->
                    showPinnedItemsDialog.value = false
                    val idx = chatItems.value.indexOfFirst { it is ChatListItem.Message && it.entity.localId == m.localId }
                    if (idx >= 0) scope.launch { listState.animateScrollToItem(idx + 1); replyJumpHighlightLocalId.value = m.localId }
                },
                onUnpin = { m -> m.messageId?.let { id -> scope.launch { viewModel.setMessagePinned(false, m.localId, id, chatId) } } },
                fullscreenImageUrlDelegate = fullscreenImageUrl,
                fullscreenVideoUrlDelegate = fullscreenVideoUrl
            )
        }
    }
    // A URL that belongs to a loaded message opens the viewer with that message and can hand the
    // image to the editor. Otherwise a plain fullscreen image is shown.
    fullscreenImageUrl.value?.let { url ->
        val fsMessage = messages.value.lastOrNull { it.mediaUrl == url }
        if (fsMessage != null) ChatFullscreenImageViewer(viewModel, viewModel.toAbsoluteUrl(url), fsMessage, isGroup, onDismiss = { fullscreenImageUrl.value = null }) { abs ->
            fullscreenImageUrl.value = null
            navController.navigate("image_editor?uri=${Uri.encode(abs)}&chatId=${Uri.encode(chatId)}&partnerId=${Uri.encode(chatId)}")
        }
        else ChatFullscreenImage(url = viewModel.toAbsoluteUrl(url), model = viewModel.toAbsoluteUrl(url), viewModel = viewModel, chatId = chatId, onDismiss = { fullscreenImageUrl.value = null })
    }
    // The video dialog gets the newest loaded message with that URL, or null when none matches.
    fullscreenVideoUrl.value?.let { url ->
        ChatVideoPlayerDialog(url, chatId, viewModel, messages.value.lastOrNull { it.mediaUrl == url }, isGroup) { fullscreenVideoUrl.value = null }
        // A group counts who has seen its videos.
        if (isGroup) LaunchedEffect(url, block = RecordMediaViewLambda(messages.value.lastOrNull { it.mediaUrl == url }?.messageId, viewModel, chatId))
    }
    if (showMediaGallery.value) {
        // The gallery types are the union of the type lists of all tabs in CHAT_MEDIA_TABS.
        val galleryTypes = CHAT_MEDIA_TABS.flatMap { it.second }.toSet()
        val localMedia = messages.value.filter { it.mediaUrl != null && it.mediaType in galleryTypes }
        // Older media beyond the loaded window come from the server, before the oldest one here; the
        // load runs again once the chat's messages (and so that oldest one) have arrived.
        LaunchedEffect(localMedia.firstOrNull()?.messageId) { loadChatMediaGallery(viewModel, chatId, isGroup, localMedia) }
        // Older media loaded from the server for this gallery.
        val olderMedia by viewModel.chatMediaOlderItems.collectAsState()
        // Local and server media are merged, deduplicated by messageId (or "l" plus localId when
        // there is none), and sorted newest first. Local entries come first, so distinctBy keeps
        // the local copy.
        ChatMediaGalleryDialog(
            media = (localMedia + olderMedia.filter { it.mediaUrl != null && it.mediaType in galleryTypes })
                .distinctBy { it.messageId ?: "l${it.localId}" }.sortedByDescending { it.timestamp },
            viewModel = viewModel,
            onOpenDocument = { m ->
                val url = m.mediaUrl ?: return@ChatMediaGalleryDialog
                showMediaGallery.value = false
                navController.openViewer(if (m.mediaType == "code") "code_viewer" else "document_viewer", url, messageFileName(m))
            },
            onDismiss = { showMediaGallery.value = false }
        )
    }
    // Picking an effect plays it here at once and sends it to the chat.
    if (showLumisPicker.value) {
        ChatLumisPickerDialog(
            onPick = { type ->
                showLumisPicker.value = false
                localLumis.value = type
                viewModel.sendLumisToChat(chatId, isGroup, type)
            },
            onDismiss = { showLumisPicker.value = false }
        )
    }
    // Fixed German help text listing the gestures and menus of this screen.
    if (showHelpDialog.value) {
        AlertDialog(
            onDismissRequest = { showHelpDialog.value = false },
            title = { Text("Hilfe") },
            text = {
                Text(
                    "• Nachricht nach rechts wischen: antworten\n" +
                        "• Lange drücken: auswählen, reagieren, kopieren, anpinnen, löschen\n" +
                        "• Büroklammer: Bilder, Videos, Musik, Dokumente, Code, Standort, Umfragen und 3D-Dateien senden\n" +
                        "• Mikrofon: Sprachnachricht aufnehmen, erneut tippen zum Senden\n" +
                        "• Menü: Suche, Medien, angepinnte Elemente, Hintergrund, Export"
                )
            },
            confirmButton = { TextButton(onClick = { showHelpDialog.value = false }) { Text("OK") } }
        )
    }
    // Opened from a message item; it only explains the screenshot notices.
    if (showStealthScreenshotInfo.value) {
        AlertDialog(
            onDismissRequest = { showStealthScreenshotInfo.value = false },
            title = { Text("Screenshot-Meldungen") },
            text = { Text("Wenn jemand im Chat einen Screenshot erstellt, wird das hier vermerkt. So weißt du, wann Inhalte gesichert wurden.") },
            confirmButton = { TextButton(onClick = { showStealthScreenshotInfo.value = false }) { Text("OK") } }
        )
    }
    // The dialog closes at once. The toast appears only if reportUserBlock calls its callback.
    if (showReportSheet.value) {
        ChatReportDialog(
            name = title,
            onDismiss = { showReportSheet.value = false },
            onReport = { reason, details ->
                scope.launch {
                    viewModel.reportUserBlock(chatId, reason, details, "chat") {
                        Toast.makeText(context, "Meldung gesendet", Toast.LENGTH_SHORT).show()
                    }
                }
                showReportSheet.value = false
            }
        )
    }
    // Preselects this chat's partner for the games screen before navigating there.
    if (showGamePickerDialog.value) {
        AlertDialog(
            onDismissRequest = { showGamePickerDialog.value = false },
            title = { Text(stringResource(R.string.game_select_title)) },
            text = { Text("Fordere ${contact?.displayName ?: "deinen Kontakt"} zu einem Spiel heraus.") },
            confirmButton = {
                TextButton(onClick = {
                    showGamePickerDialog.value = false
                    viewModel.setPreselectedGamePartner(chatId, contact?.displayName ?: chatId)
                    navController.navigate("games")
                }) { Text("Zu den Spielen") }
            },
            dismissButton = { TextButton(onClick = { showGamePickerDialog.value = false }) { Text("Abbrechen") } }
        )
    }
    // Cancelling runs in a coroutine, and only a failed cancel shows a toast.
    if (showScheduledMessagesDialog.value) {
        ChatScheduledMessagesDialog(
            scheduled = scheduledMessages.filter { it.chatId == chatId },
            onCancel = { id -> scope.launch { viewModel.cancelScheduledMessage(id) { ok -> if (!ok) Toast.makeText(context, "Abbrechen fehlgeschlagen", Toast.LENGTH_SHORT).show() } } },
            onDismiss = { showScheduledMessagesDialog.value = false }
        )
    }
    // Both the poll dialog and the attach sheet close before the poll is created.
    if (showPollDialog.value) {
        ChatPollDialog(
            onDismiss = { showPollDialog.value = false },
            onCreate = { question, options, multiple ->
                showPollDialog.value = false
                showAttachSheet.value = false
                scope.launch { viewModel.createPoll(question, options, chatId, multiple) }
            }
        )
    }
    // The query lives only while the dialog is open, so it starts empty each time. The partner and
    // bots are never offered.
    if (showContactPickerDialog.value) {
        val contactQuery = remember { mutableStateOf("") }
        val picks = contacts.filter { it.userId != chatId && !it.isBot && it.displayName.contains(contactQuery.value.trim(), ignoreCase = true) }
        Dialog(onDismissRequest = { showContactPickerDialog.value = false }) {
            ContactPickerSurface(picks, { c ->
                showContactPickerDialog.value = false
                showAttachSheet.value = false
                // The shared contact is the name plus its LetheID when one exists, otherwise its
                // fakeNumber.
                val text = "👤 ${c.displayName}\n${c.letheId?.let { "LetheID: $it" } ?: c.fakeNumber}"
                // Groups go through sendGroupMessage and direct chats through sendMessage without
                // a reply.
                if (isGroup) viewModel.sendGroupMessage(chatId, text) else viewModel.sendMessage(chatId, text)
            }, { showContactPickerDialog.value = false }, contactQuery)
        }
    }
    // Needs the loaded contact; without it, the profile flag has no effect.
    if (showContactProfile.value && contact != null) {
        ContactProfileDialog(contact, messages.value, viewModel, isContactBlocked, onOpenDocument = { m ->
            showContactProfile.value = false
            navController.openViewer(if (m.mediaType == "code") "code_viewer" else "document_viewer", m.mediaUrl ?: return@ContactProfileDialog, messageFileName(m))
        }) { showContactProfile.value = false }
    }
    // Leaving the group closes the info screen, calls leaveGroup and then leaves the chat.
    if (showGroupInfoScreen.value && group != null) {
        ChatGroupInfoScreen(
            group = group,
            myId = myId,
            messages = messages.value,
            viewModel = viewModel,
            onDismiss = { showGroupInfoScreen.value = false },
            onLeave = {
                showGroupInfoScreen.value = false
                viewModel.leaveGroup(group, myId)
                onBack()
            }
        )
    }
    // Opened only by the member dialog's profile button below.
    val memberProfileMediaUserId = remember { mutableStateOf<String?>(null) }
    memberProfileMediaUserId.value?.let { uid ->
        GroupMemberProfileDialog(uid, groupMembersMap.value[chatId]?.firstOrNull { it.userId == uid }, messages.value, viewModel) { memberProfileMediaUserId.value = null }
    }
    // An existing contact opens the chat with that member. Otherwise the member is added by
    // fakeNumber, and nothing happens if there is none.
    groupMemberProfileUserId.value?.let { uid ->
        val member = groupMembersMap.value[chatId]?.firstOrNull { it.userId == uid }
        AlertDialog(
            onDismissRequest = { groupMemberProfileUserId.value = null },
            title = { Text(member?.name ?: member?.fakeNumber ?: uid) },
            text = { Text(listOfNotNull(member?.fakeNumber, member?.role?.let { if (it == "admin") "Admin" else "Mitglied" }).joinToString("\n")) },
            confirmButton = {
                TextButton(onClick = {
                    groupMemberProfileUserId.value = null
                    if (contacts.any { it.userId == uid }) navController.navigate("chat/$uid")
                    else member?.fakeNumber?.let { viewModel.addContact(it) }
                }) { Text(if (contacts.any { it.userId == uid }) "Nachricht" else "Als Kontakt hinzufügen") }
            },
            dismissButton = {
                androidx.compose.foundation.layout.Row {
                    TextButton(onClick = { groupMemberProfileUserId.value = null; memberProfileMediaUserId.value = uid }) { Text("Profil & Medien") }
                    TextButton(onClick = { groupMemberProfileUserId.value = null }) { Text("Schließen") }
                }
            }
        )
    }
    if (showListenTogetherLibrary.value) ListenTogetherLibraryDialog(viewModel, chatId) { showListenTogetherLibrary.value = false }
    if (showListenTogetherSetup.value) ListenTogetherSetupDialog(viewModel, chatId) { showListenTogetherSetup.value = false }
    // One music dialog serves both paths; listenTogether tells it which one was opened. Dismissing
    // clears both flags.
    if (showDetachedMusicPlayer.value || showListenTogetherPlayer.value) {
        ChatMusicDialog(
            tracks = messages.value.filter { it.mediaType == "audio_music" && it.mediaUrl != null },
            viewModel = viewModel,
            chatId = chatId,
            listenTogether = showListenTogetherPlayer.value,
            onDismiss = {
                showDetachedMusicPlayer.value = false
                showListenTogetherPlayer.value = false
            }
        )
    }
    // Users are resolved in order: this user first, then a group member, then a contact, and
    // finally the raw id without an avatar.
    reactionDetailsLocalId.value?.let { localId ->
        val message = messages.value.firstOrNull { it.localId == localId }
        ChatReactionDetailsDialog(
            reactionJson = message?.reaction,
            resolveUser = { uid ->
                when (uid) {
                    myId -> ReactionUser("Du", currentUser.value?.profileImageUrl?.let { viewModel.toAbsoluteUrl(it) })
                    else -> groupSenderLookup?.get(uid)?.let { ReactionUser(it.name ?: uid, it.avatarUrl) }
                        ?: contacts.firstOrNull { it.userId == uid }?.let { ReactionUser(it.displayName, it.profileImageUrl?.let { u -> viewModel.toAbsoluteUrl(u) }) }
                        ?: ReactionUser(uid, null)
                }
            },
            onUserClick = { uid -> reactionDetailsLocalId.value = null; if (uid != myId && isGroup) groupMemberProfileUserId.value = uid },
            onDismiss = { reactionDetailsLocalId.value = null }
        )
    }
    // Needs the loaded group; otherwise the edit flag has no effect.
    if (showGroupEditScreen.value && group != null) {
        GroupEditScreen(group = group, myId = myId, viewModel = viewModel, onDismiss = { showGroupEditScreen.value = false })
    }
    // Only this group's appointments are passed. Admin rights come from this user's role in the
    // loaded member list.
    if (showGroupCalendarSheet.value) {
        val appointments by viewModel.appointments.collectAsState()
        ChatGroupCalendarDialog(
            appointments = appointments.values.filter { it.groupId == chatId },
            viewModel = viewModel, groupId = chatId, myId = myId,
            isGroupAdmin = groupMembersMap.value[chatId].orEmpty().any { it.userId == myId && it.role == "admin" },
            onDismiss = { showGroupCalendarSheet.value = false }
        )
    }
}
