/*
 * Draws the contact list screen. It shows either an empty-state message or a column holding a
 * search row with chat and call filter tabs, optional game banners and a horizontal pager. A
 * full-screen lumis overlay can be layered over either one. The constructor supplies every state
 * holder and callback, and the class is then called as a composable with the scaffold padding. The
 * search field and tab buttons write straight into the caller's MutableState holders, so the
 * caller can recompute its filtered lists from them. On each composition, groups and contacts are
 * split into pinned and unpinned lists, and unpinned local contacts are merged with foreign
 * contacts before all of them go to ContactlistPageContent for every pager page.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavio.app.R
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Keeps no state of its own. Everything it reads is a State or MutableState owned by the caller,
 * or a plain list that the caller has already filtered. The plain lists stay fixed for the
 * lifetime of this instance. Holders such as selectedDeleteId, deleteTargetGroup and
 * profileCardContact are passed down so that child rows can set them and the caller can react.
 */
class ContactlistScreenContent(
    private val viewModel: MainViewModel,
    private val contactsInitialized: MutableState<Boolean>,
    private val contacts: State<List<ContactEntity>>,
    private val groups: State<List<GroupEntity>>,
    private val filteredContacts: List<ContactEntity>,
    private val filteredForeignContacts: List<MainViewModel.ForeignContactDisplay>,
    private val pagerState: PagerState,
    private val searchQuery: MutableState<String>,
    private val selectedContactTab: MutableIntState,
    private val callBadgeCount: State<Int>,
    private val sknChBg: State<MainViewModel.SknChBgGame?>,
    private val onNavigateToSknChLobby: () -> Unit,
    private val pendingGameInvite: State<MainViewModel.PendingGameInvite?>,
    private val onNavigateToGames: () -> Unit,
    private val pinnedGroupIds: State<Set<String>>,
    private val pinnedContactIds: State<Set<String>>,
    private val onNavigateToGroupChat: (String) -> Unit,
    private val showSelfNotesEntry: Boolean,
    private val onNavigateToChat: (String) -> Unit,
    private val primaryColor: Color,
    private val onNavigateToStatusView: (String) -> Unit,
    private val hasSelfNotes: Boolean,
    private val selectedDeleteId: MutableState<String?>,
    private val deleteTargetGroup: MutableState<GroupEntity?>,
    private val longPressContact: MutableState<ContactEntity?>,
    private val deleteTargetContact: MutableState<ContactEntity?>,
    private val profileCardContact: MutableState<ContactEntity?>,
    private val currentUser: State<UserEntity?>,
    private val callMessages: State<List<MessageEntity>>
) {
    // Used as content(padding). Each branch applies the padding itself, so the lumis overlay,
    // which comes after both branches, can fill the whole unpadded Box.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer Box stacks the screen body and the overlay, and the children drawn later sit
        // on top.
        Box(modifier = Modifier.fillMaxSize()) {
                // Show empty state once contacts are loaded and there are no contacts or groups
                if (contactsInitialized.value && contacts.value.isEmpty() && groups.value.isEmpty()) {
                    // The empty state depends on contactsInitialized, so it stays hidden before
                    // the first load. It checks only the full contacts and groups lists. It does
                    // not check filteredContacts or filteredForeignContacts, so a search with no
                    // matches still shows the normal layout.
                    Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(80.dp), tint = Color.Gray.copy(alpha = 0.5f))
                            Spacer(Modifier.height(16.dp))
                            Text(stringResource(R.string.contacts_empty_title), color = Color.Gray, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            Text(stringResource(R.string.contacts_empty_subtitle), color = Color.Gray, fontSize = 14.sp)
                        }
                    }
                } else {

            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Search + tab button row
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Compact search field with white text
                    val interactionSource = remember { MutableInteractionSource() }
                    // Each edit is written to searchQuery. The decoration box gets the same
                    // interaction source and query state, so it can react to focus and to the
                    // current text.
                    BasicTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                        singleLine = true,
                        interactionSource = interactionSource,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            ContactlistSearchDecorationBox(innerTextField = innerTextField, searchInteractionSource = interactionSource, searchQueryState = searchQuery)
                        }
                    )

                    Spacer(modifier = Modifier.width(6.dp))

                    // Tab: Chats (toggle between all and chats-only)
                    val isChatsFilter = selectedContactTab.intValue == 1
                    // Tab value 1 means chats only and 0 means all. A tap sets 0 when chats is
                    // active and 1 otherwise, so tapping from the calls tab (2) switches to chats.
                    Surface(shape = RoundedCornerShape(20.dp),
                        color = if (isChatsFilter) MaterialTheme.colorScheme.primary else Color(0xFF2A2A2A),
                        modifier = Modifier.height(36.dp).clickable { selectedContactTab.intValue = if (isChatsFilter) 0 else 1 }
                    ) { ContactlistScreenTabLabel(isChatsFilter = isChatsFilter) }

                    Spacer(modifier = Modifier.width(6.dp))

                    // Calls tab with a badge for the call count
                    val isCallsFilter = selectedContactTab.intValue == 2
                    // The badge count comes from callBadgeCount. The calls icon receives
                    // selectedContactTab and updates that value itself when selected.
                    BadgedBox(badge = { ContactlistScreenBadge(callBadgeCount = callBadgeCount.value) }) { ContactlistScreenTabIcon(isCallsFilter = isCallsFilter, selectedContactTab = selectedContactTab) }
                }

                // SknCh match-found banner — appears above contacts list
                // when sknChBg has an active round. Tap to navigate to the lobby.
                AnimatedVisibility(visible = sknChBg.value != null) {
                    // Shown only while sknChBg is non-null. AnimatedVisibility animates the banner
                    // in and out instead of popping it.
                    ContactlistScreenSknChBanner(onNavigateToSknChLobby = onNavigateToSknChLobby, sknChBg = sknChBg)
                }

                // Pending game invite banner — appears while a game invite is
                // pending. Tap to open Games.
                AnimatedVisibility(visible = pendingGameInvite.value != null) {
                    // Shown only while pendingGameInvite is non-null. The view model is passed in
                    // as well as the callback.
                    ContactlistScreenInviteBanner(onNavigateToGames = onNavigateToGames, pendingGameInvite = pendingGameInvite, viewModel = viewModel)
                }

                // ═══ Horizontal pager over the groups and contacts pages ═══
                val pinnedGroups = groups.value.filter { it.groupId in pinnedGroupIds.value }
                // Pinning is decided by id membership alone, so a pinned id with no matching group
                // adds nothing. Groups come from the full groups list, not from a search-filtered
                // one.
                val unpinnedGroups = groups.value.filter { it.groupId !in pinnedGroupIds.value }
                // Contacts are split from filteredContacts, so pinned contacts also obey the
                // current search.
                val pinnedContacts = filteredContacts.filter { it.userId in pinnedContactIds.value }
                // Only unpinned local contacts are merged with foreign entries below. Pinned
                // contacts are passed separately, and foreign entries are never split by pinning.
                val unpinnedContacts = filteredContacts.filter { it.userId !in pinnedContactIds.value }
                // Combine local + foreign rows and sort case-insensitively by display name.
                // Without foreign contacts, the local rows keep their order.
                val displayRows: List<ContactRowEntry> = if (filteredForeignContacts.isEmpty()) {
                    // When there are no foreign entries, the rows keep the order of
                    // filteredContacts. When there are, the merged list is sorted by lowercased
                    // display name. For example, local "bob" and foreign "Alice" become Alice,
                    // then bob. sortedBy is stable, so names that compare equal keep locals ahead
                    // of foreign entries.
                    unpinnedContacts.map { ContactRowEntry.Local(it) }
                } else {
                    (unpinnedContacts.map<ContactEntity, ContactRowEntry> { ContactRowEntry.Local(it) } +
                         filteredForeignContacts.map<MainViewModel.ForeignContactDisplay, ContactRowEntry> { ContactRowEntry.Foreign(it) }
                    ).sortedBy { e ->
                        when (e) {
                            is ContactRowEntry.Local -> e.contact.displayName.lowercase()
                            is ContactRowEntry.Foreign -> e.entry.displayName.lowercase()
                        }
                    }
                }
                // Every page gets the same lists. The ContactlistPageContent instance is called
                // with the pager scope and the page index, and it decides what each page shows.
                // The lists are rebuilt on every composition of this column.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize()
                ) { page ->
                    ContactlistPageContent(pinnedGroups = pinnedGroups, viewModel = viewModel, onNavigateToGroupChat = onNavigateToGroupChat, showSelfNotesEntry = showSelfNotesEntry, onNavigateToChat = onNavigateToChat, pinnedContacts = pinnedContacts, primaryColor = primaryColor, onNavigateToStatusView = onNavigateToStatusView, unpinnedRowEntries = displayRows, unpinnedGroups = unpinnedGroups, pinnedGroupIds = pinnedGroupIds, hasSelfNotes = hasSelfNotes, contacts = contacts, selectedDeleteId = selectedDeleteId, deleteTargetGroup = deleteTargetGroup, longPressContact = longPressContact, deleteTargetContact = deleteTargetContact, profileCardContact = profileCardContact, currentUser = currentUser, callMessages = callMessages)(this, page) }
            }
                }

            // ═══ Global lumis effect overlay ═══
            val globalLumis by viewModel.globalLumis.collectAsState()
            // LumisType.NONE means no overlay. Any other value draws LumisPlayer over the whole
            // screen until globalLumis changes.
            if (globalLumis != LumisType.NONE) {
                // onComplete reports the end of the effect to the view model, and the view model
                // decides what happens to globalLumis next.
                LumisPlayer(type = globalLumis, onComplete = { viewModel.onGlobalLumisDismissed() }, modifier = Modifier.fillMaxSize())
            }
        }    }
}
