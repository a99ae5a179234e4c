/*
 * Composes the home screen after login. It collects contacts, groups, pins, call-log messages,
 * game, update and onboarding state from the view model, and keeps the screen's own UI state in
 * remembered holders. It passes both to part builders for the top bar, the FAB column and the
 * pager content, then draws overlays and dialogs above them. Each dialog is driven by a nullable
 * target or a boolean flag: setting it shows the dialog, and clearing it hides the dialog. Pinned
 * contacts live both in a state set and in the view model's pin preferences, and every change here
 * writes both. After the screen come the small composables those parts draw, the invite-token
 * parser and the private dialogs.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material.icons.filled.Edit
import com.pellavio.app.ui.botChatTask
import com.pellavio.app.ui.renameContactRequest
import com.pellavio.app.ui.renewHandshake
import com.pellavio.app.ui.setP2pContactEnabled
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.pellavio.app.R
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.OnboardingStep
import com.pellavio.app.ui.OnboardingStepFlow
import com.pellavio.app.ui.addContact
import com.pellavio.app.ui.completeOnboardingStep
import com.pellavio.app.ui.createGroup
import com.pellavio.app.ui.deleteAccount
import com.pellavio.app.ui.deleteContact
import com.pellavio.app.ui.leaveGroup
import com.pellavio.app.ui.redeemInviteToken
import com.pellavio.app.ui.searchBots
import com.pellavio.app.ui.lookupUserByPhone
import com.pellavio.app.ui.sendNearbyLikeByUsername
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Key of the pinned contacts in the view model's pin preferences (beside "pinned_groups"). */
private const val PINNED_CONTACTS_KEY = "pinned_contacts"

/** At most this many contacts float to the top of the list. */
private const val MAX_PINNED_CONTACTS = 3

/**
 * The home screen after login: contacts, groups and calls in a pager below a search row, the
 * overflow menu, the add-contact FAB and the dialogs they open. Every navigation leaves through
 * one of the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactlistScreen(
    viewModel: MainViewModel,
    onChatClick: (String) -> Unit,
    onGroupChatClick: (String) -> Unit,
    onSettingsSectionClick: (String) -> Unit,
    onStatusClick: (String) -> Unit,
    onDeviceManagementClick: () -> Unit,
    onCoinStoreClick: () -> Unit,
    onJumpOrDieClick: () -> Unit,
    onPinballClick: () -> Unit,
    onAgeVerificationClick: () -> Unit,
    onAppSettingsClick: () -> Unit,
    onNotificationsSettingsClick: () -> Unit,
    onContactImportClick: () -> Unit,
    onBlockedUsersClick: () -> Unit,
    onSupportClick: () -> Unit,
    onPayForCreatorClick: () -> Unit,
    onSketchNCheckClick: () -> Unit,
    onGamesClick: () -> Unit,
    onFamilyClick: () -> Unit,
    onLogout: () -> Unit,
) {
    // The context is used for the Toasts of the account deletion.
    val context = LocalContext.current
    // Jobs started on this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The view model counts the list as visible while this screen is composed.
    DisposableEffect(viewModel) {
        // Whatever ContactlistScreenDisposer returns is the DisposableEffectResult, so its handler
        // runs when the screen leaves composition or the view model changes.
        viewModel.setContactListVisible(true)
        ContactlistScreenDisposer(viewModel)
    }
    // This runs once per view model. The mixed-list setting is read only here, so turning it on
    // later does not load the other account's contacts from this effect.
    LaunchedEffect(viewModel) {
        viewModel.loadPinnedItems()
        viewModel.loadPendingContactRequests()
        if (viewModel.mixedContactListEnabled.value) viewModel.loadOtherAccountContacts()
    }

    // ── Data ─────────────────────────────────────────────────────────────
    val contactsFlow = remember(viewModel) { viewModel.getContactsSortedByRecent() }
    // The initial empty list cannot be told apart from "no contacts", which is why
    // contactsInitialized is kept below.
    val contacts = contactsFlow.collectAsState(initial = emptyList())
    val contactsInitialized = remember { mutableStateOf(false) }
    // first() suspends until the flow's first emission and only then sets the flag. The content
    // can then show a loading state instead of an empty list, and the key keeps this to one run
    // per remembered flow.
    LaunchedEffect(contactsFlow) {
        contactsFlow.first()
        contactsInitialized.value = true
    }
    // The DAO flow is remembered so that recomposition does not create a new query each time.
    val groups = remember(viewModel) { viewModel.groupDao.getAllGroups() }.collectAsState(initial = emptyList())
    val currentUser = viewModel.currentUser.collectAsState()
    val pinnedGroupIds = viewModel.pinnedGroupIds.collectAsState()
    // The set is read from the preferences once, on first composition. From then on this state is
    // the source of truth, and every change below writes it back. toSet() gives the state its own
    // copy.
    val pinnedContactIds = remember {
        mutableStateOf(viewModel.getPinnedPrefs().getStringSet(PINNED_CONTACTS_KEY, emptySet())?.toSet() ?: emptySet())
    }
    val mixedContactList by viewModel.mixedContactListEnabled.collectAsState()
    val otherAccountContacts by viewModel.otherAccountContacts.collectAsState()
    val sknChBg = viewModel.sknChBgGame.collectAsState()
    val pendingGameInvite = viewModel.pendingGameInvite.collectAsState()
    val sknChOpenGamesCount = viewModel.sknChOpenGamesCount.collectAsState()
    // A Sketch'n'Check round waiting in the background is polled; once full, the lobby opens.
    LaunchedEffect(sknChBg.value?.gameId) { sknChBgGameEffect(viewModel, onSketchNCheckClick, sknChBg) }
    val eventAnimation = viewModel.contactListAnimation.collectAsState()
    val availableUpdate by viewModel.availableUpdate.collectAsState()
    val pendingUpdate by viewModel._pendingUpdateInfo.collectAsState()
    val inviteLinkUrl = viewModel.inviteLinkUrl.collectAsState()
    val unreadChatCount by viewModel.unreadChatCount.collectAsState()
    // A null value means the self-notes chat has no message yet.
    val selfNotesLast by remember(viewModel) { viewModel.getLastMessageForChat("self_notes") }.collectAsState(initial = null)
    // The initial value DONE means no onboarding hint appears before the stored steps have been
    // read.
    val currentOnboardingStep = remember(viewModel) {
        OnboardingStepFlow(viewModel.prefsRepository.completedOnboardingStepsFlow)
    }.collectAsState(initial = OnboardingStep.DONE)

    // ── UI state ─────────────────────────────────────────────────────────
    val searchQuery = remember { mutableStateOf("") }
    // This is the tab index 0 to 2 for the three pager pages; page 2 is the calls page.
    val selectedContactTab = remember { mutableIntStateOf(0) }
    val pagerState = rememberPagerState(pageCount = { 3 })
    // This holds the id of the row whose menu is open. The delete dialogs clear it so the menu
    // does not reopen.
    val selectedDeleteId = remember { mutableStateOf<String?>(null) }
    val deleteTargetGroup = remember { mutableStateOf<GroupEntity?>(null) }
    val longPressContact = remember { mutableStateOf<ContactEntity?>(null) }
    val deleteTargetContact = remember { mutableStateOf<ContactEntity?>(null) }
    val renameTargetContact = remember { mutableStateOf<ContactEntity?>(null) }
    val profileCardContact = remember { mutableStateOf<ContactEntity?>(null) }
    val showMenu = remember { mutableStateOf(false) }
    val showGameSelectionDialog = remember { mutableStateOf(false) }
    val showDeleteAccountConfirm = remember { mutableStateOf(false) }
    val showAddContactDialog = remember { mutableStateOf(false) }
    val showCreateGroupDialog = remember { mutableStateOf(false) }
    val showGreetingOverlay = remember { mutableStateOf(false) }
    // This holds the event name currently playing as a full-screen effect, or null.
    val activeEventOverlay = remember { mutableStateOf<String?>(null) }
    val fabExpanded = remember { mutableStateOf(false) }
    // While true the FAB card shows the own LetheID QR code; while false it shows the invite link
    // QR code.
    val qrModeIsLetheId = remember { mutableStateOf(true) }
    // The time and count of the recent taps, passed to the top bar.
    val animLastTapMs = remember { mutableLongStateOf(0L) }
    val animTapCount = remember { mutableIntStateOf(0) }
    // These bounds are filled by onGloballyPositioned in the parts and read by the onboarding hint
    // to place its ring.
    val moreVertRect = remember { mutableStateOf<Rect?>(null) }
    val accountMenuItemRect = remember { mutableStateOf<Rect?>(null) }
    val addContactMiniFabRect = remember { mutableStateOf<Rect?>(null) }
    val fabRect = remember { mutableStateOf<Rect?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // The tab buttons and the pager follow each other: a tab press scrolls, a swipe selects.
    LaunchedEffect(selectedContactTab.intValue) {
        // The guard stops a loop. When a swipe sets the tab through the collector below, the pager
        // is already on that page and does not animate again.
        if (pagerState.currentPage != selectedContactTab.intValue) pagerState.animateScrollToPage(selectedContactTab.intValue)
    }
    LaunchedEffect(pagerState) {
        // settledPage changes only once a swipe or scroll has come to rest, so the tab does not
        // flicker through the pages in between.
        snapshotFlow { pagerState.settledPage }.collect { selectedContactTab.intValue = it }
    }

    // Call log entries are plain messages of type "call"; they are read again whenever the call
    // page is shown or a new message arrives.
    val callMessages = remember { mutableStateOf<List<MessageEntity>>(emptyList()) }
    // All messages are loaded on the IO dispatcher and filtered here. The list is read again when
    // the page, the unread count or the contacts list changes, and a failed read gives an empty
    // list.
    LaunchedEffect(pagerState.currentPage, unreadChatCount, contacts.value) {
        callMessages.value = withContext(Dispatchers.IO) {
            try { viewModel.messageDao.getAllMessages().filter { it.mediaType == "call" } } catch (_: Exception) { emptyList() }
        }
    }
    // derivedStateOf tracks the current user, the page and the call list, so the remembered value
    // stays current without keys. Example: three unread incoming calls show 3 on page 0, and the
    // badge shows 0 while page 2 is open.
    val callBadgeCount = remember {
        derivedStateOf {
            val me = currentUser.value?.userId
            // Opening the call page confirms them, so its own badge disappears at once.
            if (pagerState.currentPage == 2) 0
            else callMessages.value.count { it.senderId != me && !it.isRead }
        }
    }

    // ── Derived lists ────────────────────────────────────────────────────
    val query = searchQuery.value.trim()
    // The display name and the letheId match without case, while fakeNumber is a plain substring
    // test. With the query "ann", a contact named "Anna" matches.
    val filteredContacts = remember(contacts.value, query) {
        if (query.isEmpty()) contacts.value
        else contacts.value.filter {
            it.displayName.contains(query, ignoreCase = true) || it.fakeNumber.contains(query) ||
                (it.letheId?.contains(query, ignoreCase = true) == true)
        }
    }
    // Contacts of the other account appear only in the mixed list. Ids that exist locally are
    // dropped so that no contact shows twice, and these rows are matched by name only.
    val filteredForeignContacts = remember(otherAccountContacts, mixedContactList, contacts.value, query) {
        if (!mixedContactList) emptyList()
        else {
            val localIds = contacts.value.mapTo(HashSet()) { it.userId }
            otherAccountContacts.filter { it.userId !in localIds && (query.isEmpty() || it.displayName.contains(query, ignoreCase = true)) }
        }
    }
    // The self-notes entry is hidden while a search is active.
    val showSelfNotesEntry = query.isEmpty()
    val hasSelfNotes = selfNotesLast != null

    // ── Effects ──────────────────────────────────────────────────────────
    val contactScreenMessage = viewModel.contactScreenMessage.collectAsState()
    // The effect is keyed on the message, so each new value is handled once, by
    // contactMessageSnackbar.
    LaunchedEffect(contactScreenMessage.value) { contactMessageSnackbar(snackbarHostState, contactScreenMessage, viewModel) }
    val statusMessage by viewModel.statusMessage.collectAsState()
    // showSnackbar suspends until the snackbar is gone, so the message is cleared only after it
    // has been shown. A new message changes the key and restarts the effect, which cancels the one
    // being shown.
    LaunchedEffect(statusMessage) {
        statusMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearStatusMessage()
        }
    }
    // Seasonal overlay: every few visits during an event the effect plays once.
    LaunchedEffect(Unit) { eventAnimationEffect(context, eventAnimation, activeEventOverlay) }
    // The invite QR needs a link; it is asked for once the FAB opens.
    LaunchedEffect(fabExpanded.value) {
        // Each time the FAB opens without a link, one is requested, until the link arrives.
        if (fabExpanded.value && inviteLinkUrl.value == null) viewModel.generateInviteLink()
    }

    // Each 512×512 QR code is encoded again only when its text changes. A null text gives a null
    // bitmap, and the FAB card then shows a placeholder.
    val letheIdQrBitmap = remember(currentUser.value?.letheId) { currentUser.value?.letheId?.let { contactlistQrBitmap(it) } }
    val inviteQrBitmap = remember(inviteLinkUrl.value) { inviteLinkUrl.value?.let { contactlistQrBitmap(it) } }
    // Blank scans are ignored. A scanned invite link is redeemed; any other text is passed to
    // addContact as a number or LetheID.
    val qrScanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents?.trim()
        if (!text.isNullOrEmpty()) {
            val token = contactlistInviteToken(text)
            if (token != null) scope.launch { viewModel.redeemInviteToken(token, null) }
            else viewModel.addContact(text)
        }
    }

    // The theme colour is read once here and passed into the rows, which use it for rings, markers
    // and unread state.
    val primaryColor = MaterialTheme.colorScheme.primary
    // The Box lets the event effect and the onboarding hint draw above the whole Scaffold,
    // including the top bar and the FAB.
    Box(Modifier.fillMaxSize()) {
        // ContactlistTopBarActions and ContactlistScreenContent return composable lambdas, which
        // are invoked in place. The update icon is shown only while a pending update exists and no
        // update is offered as available.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.contacts_title), fontWeight = FontWeight.Bold) },
                    actions = {
                        ContactlistTopBarActions(
                            showUpdateIcon = availableUpdate == null && pendingUpdate != null,
                            viewModel = viewModel,
                            currentOnboardingStep = currentOnboardingStep,
                            eventAnimation = eventAnimation,
                            animLastTapMs = animLastTapMs,
                            animTapCount = animTapCount,
                            showGreetingOverlay = showGreetingOverlay,
                            showGameSelectionDialog = showGameSelectionDialog,
                            sknChOpenGamesCount = sknChOpenGamesCount,
                            showMenu = showMenu,
                            moreVertRect = moreVertRect,
                            onNavigateToSettings = onSettingsSectionClick,
                            onNavigateToAppSettings = onAppSettingsClick,
                            onNavigateToDevices = onDeviceManagementClick,
                            onNavigateToCoins = onCoinStoreClick,
                            onNavigateToPayForCreator = onPayForCreatorClick,
                            onNavigateToBlockedUsers = onBlockedUsersClick,
                            onNavigateToSupport = onSupportClick,
                            onNavigateToFamily = onFamilyClick,
                            onNavigateToAgeVerification = onAgeVerificationClick,
                            currentUser = currentUser,
                            accountMenuItemRect = accountMenuItemRect,
                            showDeleteAccountConfirm = showDeleteAccountConfirm
                        )()
                    }
                )
            },
            floatingActionButton = {
                ContactlistFabColumn(
                    viewModel = viewModel,
                    currentOnboardingStepState = currentOnboardingStep,
                    selectedDeleteIdState = selectedDeleteId,
                    longPressContactState = longPressContact,
                    fabExpandedState = fabExpanded,
                    letheIdQrBitmap = letheIdQrBitmap,
                    inviteQrBitmap = inviteQrBitmap,
                    qrModeIsLetheIdState = qrModeIsLetheId,
                    currentUserState = currentUser,
                    inviteLinkUrlState = inviteLinkUrl,
                    showCreateGroupDialogState = showCreateGroupDialog,
                    addContactMiniFabRectState = addContactMiniFabRect,
                    showAddContactDialogState = showAddContactDialog,
                    qrScanLauncher = qrScanLauncher,
                    fabRectState = fabRect,
                    onNavigateToContactImport = onContactImportClick
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { padding ->
            ContactlistScreenContent(
                viewModel = viewModel,
                contactsInitialized = contactsInitialized,
                contacts = contacts,
                groups = groups,
                filteredContacts = filteredContacts,
                filteredForeignContacts = filteredForeignContacts,
                pagerState = pagerState,
                searchQuery = searchQuery,
                selectedContactTab = selectedContactTab,
                callBadgeCount = callBadgeCount,
                sknChBg = sknChBg,
                onNavigateToSknChLobby = onSketchNCheckClick,
                pendingGameInvite = pendingGameInvite,
                onNavigateToGames = onGamesClick,
                pinnedGroupIds = pinnedGroupIds,
                pinnedContactIds = pinnedContactIds,
                onNavigateToGroupChat = onGroupChatClick,
                showSelfNotesEntry = showSelfNotesEntry,
                onNavigateToChat = onChatClick,
                primaryColor = primaryColor,
                onNavigateToStatusView = onStatusClick,
                hasSelfNotes = hasSelfNotes,
                selectedDeleteId = selectedDeleteId,
                deleteTargetGroup = deleteTargetGroup,
                longPressContact = longPressContact,
                deleteTargetContact = deleteTargetContact,
                profileCardContact = profileCardContact,
                currentUser = currentUser,
                callMessages = callMessages
            )(padding)
        }

        // Seasonal effect started by eventAnimationEffect; it clears itself when played.
        activeEventOverlay.value?.let { event ->
            LumisPlayer(
                type = if (event == "xmas") LumisType.CHRISTMAS else LumisType.HALLOWEEN,
                onComplete = { activeEventOverlay.value = null },
                modifier = Modifier.fillMaxSize()
            )
        }

        // The hint is drawn last, above everything else. The account item's bounds are passed only
        // while the menu is open, so its step draws nothing while the menu is closed.
        ContactlistOnboardingHint(
            step = currentOnboardingStep.value,
            fabRect = fabRect.value,
            moreVertRect = moreVertRect.value,
            accountMenuItemRect = if (showMenu.value) accountMenuItemRect.value else null,
            onSkip = { step -> scope.launch { viewModel.completeOnboardingStep(step) } }
        )
    }

    // ── Dialogs ──────────────────────────────────────────────────────────
    longPressContact.value?.let { contact ->
        val pinned = contact.userId in pinnedContactIds.value
        // A pinned contact can always be unpinned, but a new pin is offered only while fewer than
        // three are pinned. With three pinned, a fourth contact's dialog has no pin entry. Every
        // action closes the dialog before it does its work.
        ContactlistLongPressDialog(
            contact = contact,
            isPinned = pinned,
            canPin = pinned || pinnedContactIds.value.size < MAX_PINNED_CONTACTS,
            onDismiss = { longPressContact.value = null },
            onOpenChat = { longPressContact.value = null; onChatClick(contact.userId) },
            onProfile = { longPressContact.value = null; profileCardContact.value = contact },
            onTogglePin = {
                longPressContact.value = null
                val updated = if (pinned) pinnedContactIds.value - contact.userId else pinnedContactIds.value + contact.userId
                pinnedContactIds.value = updated
                viewModel.getPinnedPrefs().edit().putStringSet(PINNED_CONTACTS_KEY, updated).apply()
            },
            onRename = { longPressContact.value = null; renameTargetContact.value = contact },
            onDelete = { longPressContact.value = null; deleteTargetContact.value = contact },
            p2pDisabled = contact.userId in viewModel.userPrefs.collectAsState().value.p2pDisabledContacts,
            onToggleP2p = { enable -> longPressContact.value = null; viewModel.setP2pContactEnabled(contact.userId, enable) },
            onRenewHandshake = { longPressContact.value = null; viewModel.renewHandshake(contact) },
        )
    }
    // The remember key is the contact id, so opening the dialog for another contact seeds the
    // field again. Save closes the dialog first and then sends the text exactly as typed.
    renameTargetContact.value?.let { contact ->
        // Seeded with the current alias; an emptied field resets the contact to its own name.
        val alias = remember(contact.userId) { mutableStateOf(contact.customAlias.orEmpty()) }
        AlertDialog(
            onDismissRequest = { renameTargetContact.value = null },
            title = { Text("Kontakt umbenennen") },
            text = {
                OutlinedTextField(
                    value = alias.value, onValueChange = { alias.value = it }, singleLine = true,
                    label = { Text("Name für ${contact.username ?: contact.fakeNumber}") },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    renameTargetContact.value = null
                    scope.launch { viewModel.renameContactRequest(alias.value, contact) }
                }) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { renameTargetContact.value = null }) { Text("Abbrechen") } }
        )
    }
    // Confirming clears the dialog and the row selection and removes any pin, so the pin set never
    // keeps a deleted id. Only then does it launch the deletion.
    deleteTargetContact.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { deleteTargetContact.value = null },
            title = { Text("Kontakt löschen?") },
            text = { Text("${contact.displayName} und der gesamte Chatverlauf werden von diesem Gerät entfernt.") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTargetContact.value = null
                    selectedDeleteId.value = null
                    if (contact.userId in pinnedContactIds.value) {
                        // This must come first: the next line writes the already-updated state
                        // value to the preferences.
                        pinnedContactIds.value = pinnedContactIds.value - contact.userId
                        viewModel.getPinnedPrefs().edit().putStringSet(PINNED_CONTACTS_KEY, pinnedContactIds.value).apply()
                    }
                    scope.launch { viewModel.deleteContact(contact) }
                }) { Text("Löschen", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteTargetContact.value = null }) { Text("Abbrechen") } }
        )
    }
    // Leaving needs the user's own id. Without a current user the dialog still closes but nothing
    // is left.
    deleteTargetGroup.value?.let { group ->
        AlertDialog(
            onDismissRequest = { deleteTargetGroup.value = null },
            title = { Text("Gruppe verlassen?") },
            text = { Text("Du verlässt \"${group.name}\"; die Gruppe und ihre Nachrichten werden von diesem Gerät entfernt.") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTargetGroup.value = null
                    selectedDeleteId.value = null
                    val me = currentUser.value?.userId
                    if (me != null) viewModel.leaveGroup(group, me)
                }) { Text("Verlassen", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteTargetGroup.value = null }) { Text("Abbrechen") } }
        )
    }
    // Opening the chat from the card closes the card first; any other dismissal only clears the
    // target.
    profileCardContact.value?.let { contact ->
        ContactlistProfileCard(
            contact = contact,
            viewModel = viewModel,
            onDismiss = { profileCardContact.value = null },
            onOpenChat = { profileCardContact.value = null; onChatClick(contact.userId) }
        )
    }
    // Unlike the other dialogs, this one stays open until deleteAccount reports back.
    if (showDeleteAccountConfirm.value) {
        // This flag lives inside the if, so it starts as false each time the dialog opens. While
        // it is true, both buttons are disabled and the dialog cannot be dismissed.
        val deleting = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!deleting.value) showDeleteAccountConfirm.value = false },
            title = { Text(stringResource(R.string.contacts_delete_account_title)) },
            text = { Text("Dein Konto, deine Kontakte und alle Nachrichten werden endgültig gelöscht. Das lässt sich nicht rückgängig machen.") },
            confirmButton = {
                TextButton(enabled = !deleting.value, onClick = {
                    deleting.value = true
                    scope.launch {
                        // The callback clears both flags. On success it logs out; otherwise it
                        // shows the returned error or a fallback text.
                        viewModel.deleteAccount { success, error ->
                            deleting.value = false
                            showDeleteAccountConfirm.value = false
                            if (success) onLogout()
                            else Toast.makeText(context, error ?: "Konto konnte nicht gelöscht werden", Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("Endgültig löschen", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(enabled = !deleting.value, onClick = { showDeleteAccountConfirm.value = false }) { Text("Abbrechen") }
            }
        )
    }
    // Each game entry closes the dialog before it navigates.
    if (showGameSelectionDialog.value) {
        ContactlistGameSelectionDialog(
            sknChOpenGames = sknChOpenGamesCount.value,
            onDismiss = { showGameSelectionDialog.value = false },
            onJumpOrDie = { showGameSelectionDialog.value = false; onJumpOrDieClick() },
            onPinball = { showGameSelectionDialog.value = false; onPinballClick() },
            onSketchNCheck = { showGameSelectionDialog.value = false; onSketchNCheckClick() },
            onGames = { showGameSelectionDialog.value = false; onGamesClick() }
        )
    }
    // Both dialogs are composed on every pass and get only the view model.
    IncomingContactRequestDialog(viewModel)
    UpdateAvailableDialog(viewModel)
    // A failed phone lookup reaches the dialog as an empty string. A sent contact request
    // collapses the FAB but leaves this dialog's flag alone.
    if (showAddContactDialog.value) {
        AddContactTabsDialog(
            isAdmin = currentUser.value?.isAdmin == true,
            onSearchBots = { q, cb -> viewModel.searchBots(q, cb) },
            onAddContact = { number, name -> viewModel.addContact(number, name) },
            onLookupByPhone = { phone, cb -> scope.launch { viewModel.lookupUserByPhone(phone) { cb(it.orEmpty()) } } },
            onSendNearbyLike = { username, cb -> viewModel.sendNearbyLikeByUsername(username, cb) },
            onContactRequestSent = { fabExpanded.value = false },
            onDismiss = { showAddContactDialog.value = false },
            onAddBot = { number -> scope.launch { viewModel.botChatTask(number) } },
        )
    }
    // Only accepted contacts that are not bots are offered as group members. Creating closes the
    // dialog and the FAB before it launches.
    if (showCreateGroupDialog.value) {
        ContactlistCreateGroupDialog(
            contacts = contacts.value.filter { it.status == "accepted" && !it.isBot },
            onDismiss = { showCreateGroupDialog.value = false },
            onCreate = { name, ids ->
                showCreateGroupDialog.value = false
                fabExpanded.value = false
                scope.launch { viewModel.createGroup(name, ids) }
            }
        )
    }
    // The greeting uses the name if it is not blank, else fakeNumber, else an empty string.
    if (showGreetingOverlay.value) {
        ContactlistGreetingDialog(
            event = eventAnimation.value,
            username = currentUser.value?.name?.ifBlank { null } ?: currentUser.value?.fakeNumber ?: "",
            onDismiss = { showGreetingOverlay.value = false }
        )
    }
}

// ── Parts of the screen used by the part files ─────────────────────────────

/** Label of the "Chats" filter button; bold while the filter is on. */
@Composable
internal fun ContactlistScreenTabLabel(isChatsFilter: Boolean) {
    // While the filter is on, the icon and text use onPrimary and the text is bold; otherwise both
    // are white.
    Row(
        modifier = Modifier.padding(horizontal = 14.dp).height(36.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Forum, contentDescription = null, modifier = Modifier.size(16.dp),
            tint = if (isChatsFilter) MaterialTheme.colorScheme.onPrimary else Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Gruppen",
            fontSize = 12.sp,
            fontWeight = if (isChatsFilter) FontWeight.Bold else FontWeight.Normal,
            color = if (isChatsFilter) MaterialTheme.colorScheme.onPrimary else Color.White
        )
    }
}

/** Count of unseen calls on the calls button; nothing at zero. */
@Composable
internal fun ContactlistScreenBadge(callBadgeCount: Int) {
    // Nothing is drawn at zero or below, and counts over 99 are capped: 150 shows "99+".
    if (callBadgeCount > 0) {
        Badge { Text(if (callBadgeCount > 99) "99+" else callBadgeCount.toString()) }
    }
}

/** The calls button: toggles between the calls page and all contacts. */
@Composable
internal fun ContactlistScreenTabIcon(isCallsFilter: Boolean, selectedContactTab: MutableIntState) {
    // A tap goes to page 0 while the calls page is selected and to page 2 otherwise. The tab
    // effect in ContactlistScreen then scrolls the pager.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = if (isCallsFilter) MaterialTheme.colorScheme.primary else Color(0xFF2A2A2A),
        modifier = Modifier.size(36.dp).clickable { selectedContactTab.intValue = if (isCallsFilter) 0 else 2 }
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.Call, contentDescription = "Anrufe", modifier = Modifier.size(18.dp),
                tint = if (isCallsFilter) MaterialTheme.colorScheme.onPrimary else Color.White
            )
        }
    }
}

/** Banner of a SketchNCheck round waiting in the background; a tap opens the lobby. */
@Composable
internal fun ContactlistScreenSknChBanner(onNavigateToSknChLobby: () -> Unit, sknChBg: State<MainViewModel.SknChBgGame?>) {
    // Without a background round the banner draws nothing at all.
    val game = sknChBg.value ?: return
    Surface(
        color = MaterialTheme.colorScheme.primaryContainer,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable { onNavigateToSknChLobby() }
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🎨", fontSize = 20.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (game.showYourTurn) "SketchNCheck: Du bist dran!" else "SketchNCheck: Mitspieler gefunden",
                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp
                )
                // This shows joined against required players, for example "2/4 Spieler".
                Text("${game.playersJoined}/${game.playersRequired} Spieler · Tippen zum Öffnen", fontSize = 12.sp)
            }
        }
    }
}

/** Banner of a game invite that arrived while the games screen was closed. */
@Composable
internal fun ContactlistScreenInviteBanner(
    onNavigateToGames: () -> Unit,
    pendingGameInvite: State<MainViewModel.PendingGameInvite?>,
    viewModel: MainViewModel,
) {
    // With no pending invite the banner draws nothing.
    val invite = pendingGameInvite.value ?: return
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable { onNavigateToGames() }
    ) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.SportsEsports, contentDescription = null)
            Spacer(Modifier.width(10.dp))
            Text(
                "${invite.fromName} lädt dich zu ${invite.gameType} ein",
                modifier = Modifier.weight(1f), fontSize = 14.sp
            )
            // "Später" clears the invite in the view model, which hides the banner. A tap on the
            // banner itself navigates and leaves the invite in place.
            TextButton(onClick = { viewModel.clearPendingGameInvite() }) { Text("Später") }
        }
    }
}

/**
 * The update icon shown in the top bar.
 */
@Composable
internal fun ContactlistUpdateIcon() {
    Icon(Icons.Default.SystemUpdate, contentDescription = "Update verfügbar", tint = MaterialTheme.colorScheme.primary)
}

/** The games button, with the number of open SketchNCheck rounds. */
@Composable
internal fun ContactlistGamesBadge(sknChOpenGamesCount: State<Int>) {
    // The badge appears only when at least one round is open.
    BadgedBox(badge = { if (sknChOpenGamesCount.value > 0) Badge { Text(sknChOpenGamesCount.value.toString()) } }) {
        Icon(Icons.Default.SportsEsports, contentDescription = stringResource(R.string.game_select_title))
    }
}

@Composable
internal fun ContactlistMoreVertIcon() {
    Icon(Icons.Default.MoreVert, contentDescription = "Menü")
}

/**
 * Two-line label of the own LetheID: a small caption above the value.
 */
@Composable
internal fun LetheIdLabel(letheId: String) {
    Column {
        Text("LetheID", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(letheId, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun LetheIdIcon() {
    Icon(Icons.Default.Fingerprint, contentDescription = null)
}

@Composable
internal fun LetheIdCopyIcon() {
    Icon(Icons.Default.ContentCopy, contentDescription = "Kopieren", modifier = Modifier.size(18.dp))
}

@Composable
internal fun P2pInternetLabel(p2pInternetEnabled: Boolean) {
    // The label shows the current state ("an" or "aus"), not the action a tap would take.
    Text(if (p2pInternetEnabled) "P2P über Internet: an" else "P2P über Internet: aus")
}

@Composable
internal fun P2pInternetIcon(p2pInternetEnabled: Boolean) {
    // The Wi-Fi icon and the primary tint mark the "on" state.
    Icon(
        if (p2pInternetEnabled) Icons.Default.Wifi else Icons.Default.WifiOff, contentDescription = null,
        tint = if (p2pInternetEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * The extra content of the open FAB: a card with the QR code to share (own LetheID or invite
 * link, switched by [qrModeIsLetheIdState]) and the mini buttons to add a contact, create a group
 * and import contacts.
 */
@Composable
internal fun ContactlistFabMiniActions(
    letheIdQrBitmap: Bitmap?,
    inviteQrBitmap: Bitmap?,
    qrModeIsLetheIdState: MutableState<Boolean>,
    currentUserState: State<UserEntity?>,
    inviteLinkUrlState: State<String?>,
    fabExpandedState: MutableState<Boolean>,
    showCreateGroupDialogState: MutableState<Boolean>,
    addContactMiniFabRectState: MutableState<Rect?>,
    showAddContactDialogState: MutableState<Boolean>,
    onNavigateToContactImport: (() -> Unit)?,
) {
    // The one mode flag picks the bitmap, the caption text and which tab button is bold.
    val isLetheId = qrModeIsLetheIdState.value
    val bitmap = if (isLetheId) letheIdQrBitmap else inviteQrBitmap
    Card(shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row {
                TextButton(onClick = { qrModeIsLetheIdState.value = true }) {
                    Text("LetheID", fontWeight = if (isLetheId) FontWeight.Bold else FontWeight.Normal)
                }
                TextButton(onClick = { qrModeIsLetheIdState.value = false }) {
                    Text("Einladung", fontWeight = if (!isLetheId) FontWeight.Bold else FontWeight.Normal)
                }
            }
            // The 150dp code sits on a 160dp white square, which leaves a 5dp white border on each
            // side.
            Box(Modifier.size(160.dp).background(Color.White, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), contentDescription = "QR-Code", modifier = Modifier.size(150.dp))
                } else {
                    // There is no bitmap when the user has no LetheID, or while the invite link is
                    // still being created.
                    Text(if (isLetheId) "Keine LetheID" else "Link wird erstellt …", color = Color.Gray, fontSize = 12.sp)
                }
            }
            Text(
                (if (isLetheId) currentUserState.value?.letheId else inviteLinkUrlState.value) ?: "",
                fontSize = 11.sp, modifier = Modifier.width(160.dp).padding(top = 4.dp), textAlign = TextAlign.Center
            )
        }
    }
    // The import entry appears only when a callback is given, and it alone collapses the FAB
    // before it navigates. The other two only open their dialogs.
    if (onNavigateToContactImport != null) {
        ContactlistMiniFab(Icons.Default.Contacts, "Kontakte importieren") {
            fabExpandedState.value = false
            onNavigateToContactImport()
        }
    }
    ContactlistMiniFab(Icons.Default.GroupAdd, "Gruppe erstellen") { showCreateGroupDialogState.value = true }
    // This button's bounds in root coordinates are stored in addContactMiniFabRectState each time
    // it is laid out.
    ContactlistMiniFab(
        Icons.Default.PersonAdd, "Kontakt hinzufügen",
        Modifier.onGloballyPositioned { addContactMiniFabRectState.value = it.boundsInRoot() }
    ) { showAddContactDialogState.value = true }
}

/**
 * A label chip beside a small FAB. The passed modifier goes on the button only, so measured bounds
 * cover just the button.
 */
@Composable
private fun ContactlistMiniFab(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Text(label, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
        }
        Spacer(Modifier.width(8.dp))
        SmallFloatingActionButton(onClick = onClick, modifier = modifier, containerColor = MaterialTheme.colorScheme.primary) {
            Icon(icon, contentDescription = label)
        }
    }
}

// ── Private dialogs and helpers ───────────────────────────────────────────

/** QR code of [text] as a bitmap; null when zxing cannot encode it. */
private fun contactlistQrBitmap(text: String): Bitmap? = try {
    // The code is encoded at 512×512 pixels, and any encoder exception yields null.
    BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 512, 512)
} catch (_: Exception) { null }

/**
 * The token of a scanned invite link ("…/invite/TOKEN" or "…?token=TOKEN"); null for anything
 * else, which is then taken as a number or LetheID.
 */
internal fun contactlistInviteToken(scanned: String): String? {
    // Only text with the schemes http, https or lethe can be an invite; anything else goes on to
    // addContact.
    if (!scanned.startsWith("http://") && !scanned.startsWith("https://") && !scanned.startsWith("lethe://")) return null
    // Text that java.net.URI cannot parse is not an invite either.
    val uri = try { java.net.URI(scanned) } catch (_: Exception) { return null }
    // A query token wins over the path. "…/join?token=ab%2Fc" gives "ab/c", because the value is
    // URL-decoded; an empty token value is skipped.
    uri.rawQuery?.split('&')?.forEach { part ->
        val (k, v) = part.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        if (k == "token" && v.isNotEmpty()) return java.net.URLDecoder.decode(v, "UTF-8")
    }
    // Empty segments are dropped, so doubled or trailing slashes do not count.
    val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
    val idx = segments.indexOfFirst { it == "invite" || it == "i" }
    // The token is the segment right after the first "invite" or "i": "/invite/XYZ" gives "XYZ",
    // while "/invite" alone gives null.
    return if (idx >= 0 && idx + 1 < segments.size) segments[idx + 1] else null
}

@Composable
private fun ContactlistLongPressDialog(
    contact: ContactEntity,
    isPinned: Boolean,
    canPin: Boolean,
    onDismiss: () -> Unit,
    onOpenChat: () -> Unit,
    onProfile: () -> Unit,
    onTogglePin: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    p2pDisabled: Boolean,
    onToggleP2p: (enable: Boolean) -> Unit,
    onRenewHandshake: () -> Unit,
) {
    // Each entry runs its own callback. The caller's callbacks close the dialog, and the pin entry
    // appears only when canPin.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), tonalElevation = 6.dp) {
            Column(Modifier.padding(vertical = 12.dp)) {
                Text(contact.displayName, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
                ListItem(headlineContent = { Text("Chat öffnen") }, leadingContent = { Icon(Icons.AutoMirrored.Filled.Chat, null) }, modifier = Modifier.clickable(onClick = onOpenChat))
                ListItem(headlineContent = { Text("Profil anzeigen") }, leadingContent = { Icon(Icons.Default.Person, null) }, modifier = Modifier.clickable(onClick = onProfile))
                if (canPin) {
                    ListItem(
                        headlineContent = { Text(if (isPinned) "Loslösen" else "Oben anheften") },
                        leadingContent = { Icon(if (isPinned) Icons.Outlined.PushPin else Icons.Default.PushPin, null) },
                        modifier = Modifier.clickable(onClick = onTogglePin)
                    )
                }
                ListItem(headlineContent = { Text("Umbenennen") }, leadingContent = { Icon(Icons.Default.Edit, null) }, modifier = Modifier.clickable(onClick = onRename))
                // p2pDisabled is passed as the enable flag, so for a disabled contact the entry
                // turns P2P on, and for an enabled one it turns P2P off.
                ListItem(
                    headlineContent = { Text(stringResource(if (p2pDisabled) R.string.contacts_p2p_enable_contact else R.string.contacts_p2p_disable_contact)) },
                    leadingContent = { Icon(if (p2pDisabled) Icons.Default.Wifi else Icons.Default.WifiOff, null) },
                    modifier = Modifier.clickable { onToggleP2p(p2pDisabled) }
                )
                ListItem(headlineContent = { Text(stringResource(R.string.contacts_renew_handshake)) }, leadingContent = { Icon(Icons.Default.Key, null) }, modifier = Modifier.clickable(onClick = onRenewHandshake))
                ListItem(
                    headlineContent = { Text("Kontakt löschen", color = MaterialTheme.colorScheme.error) },
                    leadingContent = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) },
                    modifier = Modifier.clickable(onClick = onDelete)
                )
            }
        }
    }
}

/** Short profile of a contact: avatar, name, number, LetheID, info and links. */
@Composable
private fun ContactlistProfileCard(contact: ContactEntity, viewModel: MainViewModel, onDismiss: () -> Unit, onOpenChat: () -> Unit) {
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), tonalElevation = 6.dp) {
            Column(Modifier.padding(24.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The profile card uses the same avatar as the rows, at 96dp.
                ContactlistAvatar(contact.profileImageUrl, contact.displayName, viewModel, size = 96.dp)
                Spacer(Modifier.height(12.dp))
                Text(contact.displayName, fontWeight = FontWeight.Bold, fontSize = 20.sp, textAlign = TextAlign.Center)
                // The username is shown under the name only when the contact has both a custom
                // alias and a username.
                if (contact.customAlias != null && contact.username != null) {
                    Text(contact.username, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                if (contact.fakeNumber.isNotBlank()) Text(contact.fakeNumber, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                contact.letheId?.let { Text("LetheID: $it", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                contact.userInfo?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, textAlign = TextAlign.Center, fontSize = 14.sp)
                }
                // Only links that are set and not blank get a button, in the fixed order
                // Instagram, TikTok, YouTube.
                val links = listOfNotNull(
                    contact.instagramLink?.let { "Instagram" to it },
                    contact.tiktokLink?.let { "TikTok" to it },
                    contact.youtubeLink?.let { "YouTube" to it }
                ).filter { it.second.isNotBlank() }
                if (links.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        links.forEach { (name, url) ->
                            TextButton(onClick = {
                                val full = if (url.startsWith("http")) url else "https://$url"
                                try { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(full))) } catch (_: Exception) { }
                            }) { Text(name, fontSize = 12.sp) }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row {
                    TextButton(onClick = onDismiss) { Text("Schließen") }
                    TextButton(onClick = onOpenChat) { Text("Nachricht") }
                }
            }
        }
    }
}

@Composable
private fun ContactlistGameSelectionDialog(
    sknChOpenGames: Int,
    onDismiss: () -> Unit,
    onJumpOrDie: () -> Unit,
    onPinball: () -> Unit,
    onSketchNCheck: () -> Unit,
    onGames: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.game_select_title)) },
        text = {
            Column {
                // The two solo games, then SketchNCheck with its open-round count, then play with
                // contacts.
                ListItem(headlineContent = { Text("Jump or Die") }, supportingContent = { Text("Allein spielen") }, leadingContent = { Text("🦘", fontSize = 24.sp) }, modifier = Modifier.clickable(onClick = onJumpOrDie))
                ListItem(headlineContent = { Text("Pinball") }, supportingContent = { Text("Allein spielen") }, leadingContent = { Text("🎱", fontSize = 24.sp) }, modifier = Modifier.clickable(onClick = onPinball))
                ListItem(
                    headlineContent = { Text("SketchNCheck") },
                    supportingContent = { Text(if (sknChOpenGames > 0) "$sknChOpenGames offene Runden" else "Malen und raten") },
                    leadingContent = { Text("🎨", fontSize = 24.sp) },
                    modifier = Modifier.clickable(onClick = onSketchNCheck)
                )
                ListItem(headlineContent = { Text("Mit Kontakten spielen") }, leadingContent = { Text("🎮", fontSize = 24.sp) }, modifier = Modifier.clickable(onClick = onGames))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } }
    )
}

/** Name and members of a new group; creating needs a name and at least one member. */
@Composable
private fun ContactlistCreateGroupDialog(
    contacts: List<ContactEntity>,
    onDismiss: () -> Unit,
    onCreate: (String, List<String>) -> Unit,
) {
    // The name and the selection are remembered inside the dialog. Since it is composed only while
    // its flag is set, they start empty each time it opens.
    val name = remember { mutableStateOf("") }
    val selected = remember { mutableStateListOf<String>() }
    // Confirming needs a non-blank name and at least one member. The name is trimmed and the
    // members are passed as a copied list.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Neue Gruppe") },
        text = {
            Column {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Gruppenname") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                Text("Mitglieder (${selected.size})", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (contacts.isEmpty()) {
                    Text("Keine Kontakte vorhanden", fontSize = 13.sp, color = Color.Gray, modifier = Modifier.padding(vertical = 8.dp))
                }
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // Rows are keyed by user id. The row tap and the checkbox both toggle
                    // membership in the same state list.
                    items(contacts, key = { it.userId }) { c ->
                        val checked = c.userId in selected
                        Row(
                            Modifier.fillMaxWidth().clickable { if (checked) selected.remove(c.userId) else selected.add(c.userId) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = checked, onCheckedChange = { if (it) selected.add(c.userId) else selected.remove(c.userId) })
                            Text(c.displayName)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank() && selected.isNotEmpty(), onClick = { onCreate(name.value.trim(), selected.toList()) }) { Text("Erstellen") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } }
    )
}

/** Greeting of an event without its own card (Easter and any other), with the event's effect behind it. */
@Composable
internal fun ContactlistPlainGreetingCard(event: String, username: String, onDismiss: () -> Unit) {
    // An unknown event gets a wave and "Hallo".
    val (emoji, title) = when (event) {
        "easter" -> "🐣" to "Frohe Ostern"
        "may" -> "🌼" to "Schönen Mai"
        "xmas" -> "🎄" to "Frohe Weihnachten"
        "halloween" -> "🎃" to "Happy Halloween"
        else -> "👋" to "Hallo"
    }
    Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
            Box(Modifier.fillMaxWidth().height(260.dp)) {
                // The effect behind the text: "may" plays SUMMER, and every other event outside
                // xmas and halloween, Easter included, plays LOVE. Its onComplete does nothing, so
                // it plays while the card is shown.
                LumisPlayer(
                    type = when (event) {
                        "xmas" -> LumisType.CHRISTMAS
                        "halloween" -> LumisType.HALLOWEEN
                        "may" -> LumisType.SUMMER
                        else -> LumisType.LOVE
                    },
                    onComplete = {},
                    modifier = Modifier.fillMaxSize()
                )
                Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(emoji, fontSize = 56.sp)
                    // A non-blank username is appended after a comma, with "!" in both cases.
                    Text(title + if (username.isNotBlank()) ", $username!" else "!", fontWeight = FontWeight.Bold, fontSize = 20.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = onDismiss) { Text("Danke!") }
                }
            }
        }
}

/**
 * Onboarding hint over the screen: a ring around the element of [step] and a card with the hint.
 * The element stays tappable (the hint takes no touches except its own button); tapping it
 * completes the step in the part that draws it.
 */
@Composable
private fun ContactlistOnboardingHint(
    step: OnboardingStep,
    fabRect: Rect?,
    moreVertRect: Rect?,
    accountMenuItemRect: Rect?,
    onSkip: (OnboardingStep) -> Unit,
) {
    // Each onboarding step picks the bounds it rings and its text; DONE has no target.
    val (target, text) = when (step) {
        OnboardingStep.ADD_CONTACT_FAB -> fabRect to "Hier fügst du Kontakte hinzu, erstellst Gruppen oder scannst einen QR-Code."
        OnboardingStep.PRIVACY_THREE_DOTS -> moreVertRect to "Im Menü findest du Einstellungen, Geräte und mehr."
        OnboardingStep.PRIVACY_ACCOUNT_ITEM -> accountMenuItemRect to "Unter Einstellungen legst du fest, wer dich finden und sehen kann."
        OnboardingStep.DONE -> null to ""
    }
    // Nothing is drawn while the target's bounds are unknown or the steps are done.
    if (target == null) return
    val ringColor = MaterialTheme.colorScheme.primary
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // The ring is drawn 8dp outside the target on every side. At a density of 3, a 168px
            // FAB gets a ring 216px wide.
            val pad = 8.dp.toPx()
            drawRoundRect(
                color = ringColor,
                topLeft = Offset(target.left - pad, target.top - pad),
                size = Size(target.width + 2 * pad, target.height + 2 * pad),
                cornerRadius = CornerRadius(16.dp.toPx()),
                style = Stroke(width = 3.dp.toPx())
            )
        }
        // The card sits in the centre, independent of where the ring is.
        Card(
            modifier = Modifier.align(Alignment.Center).padding(32.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(text, fontSize = 14.sp)
                // "Verstanden" passes the current step to onSkip, which the screen uses to mark
                // that step complete.
                TextButton(onClick = { onSkip(step) }, modifier = Modifier.align(Alignment.End)) { Text("Verstanden") }
            }
        }
    }
}
