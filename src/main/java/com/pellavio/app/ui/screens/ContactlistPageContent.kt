/*
 * Renders one page of a pager, chosen by page index. Page 0 is a mixed list built in a fixed
 * order: pinned groups, an optional self-notes row, pinned contacts, the remaining contact rows, a
 * labelled block of unpinned groups, and a self-notes footer. Page 1 lists every group, or shows a
 * message if there are none. Page 2 builds call summaries from call messages and attaches each
 * cloud recording to the nearest call in the same chat. Choosing recordings fills a state that
 * opens a dialog listing them. The same MutableState holders are handed to every row renderer, so
 * all rows share one delete, long-press and profile-card state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.CallRecordingResponse
import com.pellavio.app.ui.MainViewModel
import java.util.HashMap

/**
 * Holds every list, callback and state the pages need, so invoke itself only decides layout and
 * passes these values on to the row renderers.
 */
internal class ContactlistPageContent(
    private val pinnedGroups: List<GroupEntity>,
    private val viewModel: MainViewModel,
    private val onNavigateToGroupChat: (String) -> Unit,
    private val showSelfNotesEntry: Boolean,
    private val onNavigateToChat: (String) -> Unit,
    private val pinnedContacts: List<ContactEntity>,
    private val primaryColor: Color,
    private val onNavigateToStatusView: (String) -> Unit,
    private val unpinnedRowEntries: List<ContactRowEntry>,
    private val unpinnedGroups: List<GroupEntity>,
    private val pinnedGroupIds: androidx.compose.runtime.State<Set<String>>,
    private val hasSelfNotes: Boolean,
    private val contacts: androidx.compose.runtime.State<List<ContactEntity>>,
    private val selectedDeleteId: androidx.compose.runtime.MutableState<String?>,
    private val deleteTargetGroup: androidx.compose.runtime.MutableState<GroupEntity?>,
    private val longPressContact: androidx.compose.runtime.MutableState<ContactEntity?>,
    private val deleteTargetContact: androidx.compose.runtime.MutableState<ContactEntity?>,
    private val profileCardContact: androidx.compose.runtime.MutableState<ContactEntity?>,
    private val currentUser: androidx.compose.runtime.State<UserEntity?>,
    private val callMessages: androidx.compose.runtime.State<List<MessageEntity>>
) {
    /**
     * Any page index other than 0, 1 or 2 falls through the when and emits nothing.
     */
    @Composable
    operator fun invoke(pagerScope: androidx.compose.foundation.pager.PagerScope, page: Int) {
        when (page) {
            0 -> {
                // The list-building lambda is remembered against the listed inputs. It is rebuilt
                // only when one of them stops comparing equal to its previous value.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    content = remember(pinnedGroups, viewModel, pinnedGroupIds, onNavigateToGroupChat, showSelfNotesEntry, onNavigateToChat, pinnedContacts, primaryColor, onNavigateToStatusView, unpinnedRowEntries, unpinnedGroups, hasSelfNotes) {
                { contactListScope: LazyListScope ->
                    // ── Pinned groups ─────────────────────────────────────────
                    if (pinnedGroups.isNotEmpty()) {
                        // A null key makes LazyColumn key these rows by position, and the constant
                        // null content type puts them all in one reuse pool.
                        contactListScope.items(
                            pinnedGroups.size,
                            null,
                            { null },
                            { i -> GroupItemContent2(pinnedGroups, viewModel, onNavigateToGroupChat, selectedDeleteId, deleteTargetGroup)(this, i) }
                        )
                    }

                    // ── Knotes (self chat) ────────────────────────────────────
                    if (showSelfNotesEntry) {
                        // The self-notes row sits directly under the pinned groups and above the
                        // pinned contacts.
                        contactListScope.item(
                            null,
                            null,
                            { ContactlistSelfNotesRow(onNavigateToChat) }
                        )
                    }

                    // ── Pinned chat contacts — floated to top ─────────────────
                    if (pinnedContacts.isNotEmpty()) {
                        // Pinned contacts come after the self-notes row and before the mixed local
                        // and foreign entries.
                        contactListScope.items(
                            pinnedContacts.size,
                            null,
                            { null },
                            { i -> ContactItemContent(pinnedContacts, viewModel, primaryColor, onNavigateToChat, onNavigateToStatusView, selectedDeleteId, longPressContact, deleteTargetContact, profileCardContact)(this, i) }
                        )
                    }

                    // ── Remaining contacts (local + foreign), pinned excluded ──
                    contactListScope.items(
                        unpinnedRowEntries.size,
                        { idx ->
                            when (val r = unpinnedRowEntries[idx]) {
                                is ContactRowEntry.Local -> "local_" + r.contact.userId
                                is ContactRowEntry.Foreign -> "foreign_" + r.entry.accountProfileKey + "_" + r.entry.userId
                            }
                        },
                        { null },
                        { i -> ContactlistItemContent(unpinnedRowEntries, viewModel, primaryColor, onNavigateToChat, onNavigateToStatusView, selectedDeleteId, longPressContact, deleteTargetContact, profileCardContact)(this, i) }
                    )

                    // ── Unpinned groups ───────────────────────────────────────
                    if (unpinnedGroups.isNotEmpty()) {
                        // The section label is emitted only when at least one unpinned group
                        // follows it, so an empty block never shows a bare heading.
                        contactListScope.item(
                            null,
                            null,
                            contactlistSectionLabel()
                        )
                        // Unlike pinned groups, these rows also receive pinnedGroupIds.
                        contactListScope.items(
                            unpinnedGroups.size,
                            null,
                            { null },
                            { i -> GroupItemContent3(unpinnedGroups, viewModel, onNavigateToGroupChat, pinnedGroupIds, selectedDeleteId, deleteTargetGroup)(this, i) }
                        )
                    }

                    // ── Knotes footer (only when the entry at the top isn't shown) ──
                    if (hasSelfNotes && !showSelfNotesEntry) {
                        // Self-notes appears at most once: at the top when showSelfNotesEntry is
                        // true, and here only when it is false and hasSelfNotes is true.
                        contactListScope.item(
                            null,
                            null,
                            { ContactlistSelfNotesRowAlt(onNavigateToChat) }
                        )
                    }
                }
            }
                )
            }
            1 -> {
                // Pinned groups come first, then unpinned groups, each list keeping its own order.
                val allGroups = pinnedGroups + unpinnedGroups
                if (allGroups.isEmpty()) {
                    // Shown only when both group lists are empty.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = stringResource(R.string.contacts_no_groups),
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        content = remember(allGroups, viewModel, onNavigateToGroupChat, pinnedGroupIds) {
                    { groupListScope: LazyListScope ->
                        groupListScope.items(
                            allGroups.size,
                            null,
                            { null },
                            { i -> GroupItemContent3(allGroups, viewModel, onNavigateToGroupChat, pinnedGroupIds, selectedDeleteId, deleteTargetGroup)(this, i) }
                        )
                    }
                }
                    )
                }
            }
            2 -> {
                // Read through State, so this page recomposes when the current user changes.
                val me = currentUser.value
                // Uses the user's name if present, else fakeNumber, else an empty string; the
                // result is passed to buildCallSummaries.
                val myPhone = me?.name ?: me?.fakeNumber ?: ""
                // Summaries are recomputed only when the message list or myPhone changes, not on
                // every recomposition.
                val callSummaries = remember(callMessages.value, myPhone) {
                    buildCallSummaries(callMessages.value, myPhone)
                }

                // Cloud call recordings
                val cloudRecordings = viewModel.callRecordings.collectAsState().value
                // Keyed on Unit, so the visible flag is set once when this page enters composition
                // and cleared when it leaves.
                DisposableEffect(Unit) {
                    viewModel.setCallListVisible(true)
                    onDispose { viewModel.setCallListVisible(false) }
                }
                // Runs one recording sync each time page 2 enters composition; it is not repeated
                // on recomposition.
                LaunchedEffect(Unit) {
                    viewModel.syncCallRecordings()
                }
                // Map each recording to the call summary closest to its start time
                val recordingsByKey = remember(cloudRecordings, callSummaries) {
                    // Keys are the same CallSummary instances held in callSummaries, so the call
                    // rows can look up recordings with those instances.
                    val map = HashMap<CallSummary, MutableList<CallRecordingResponse>>()
                    for (rec in cloudRecordings) {
                        // Only summaries whose chatId equals the recording's partnerId are
                        // candidates, and the one with the smallest absolute time gap wins. For
                        // example, with calls at 1000 and 5000 and a recording at 4200, the gaps
                        // are 3200 and 800, so the 5000 call is chosen. On a tie, minByOrNull
                        // keeps the first summary in list order.
                        val recTs = parseRecStartMs(rec.startedAt)
                        // Match by partnerId (chatId) and pick the closest call session in that chat
                        val bestMatch = callSummaries
                            .filter { it.chatId == rec.partnerId }
                            .minByOrNull { Math.abs(it.timestamp - recTs) }
                        // A recording with no call in the matching chat is left out of the map and
                        // never appears on any row.
                        if (bestMatch != null) {
                            // Several recordings can land on the same call, so each key holds a
                            // list.
                            map.getOrPut(bestMatch) { mutableListOf() }.add(rec)
                        }
                    }
                    // The map is rebuilt only when the recordings or the summaries change.
                    map
                }

                // A non-empty list here is what opens the dialog; these states survive
                // recomposition but are reset when the page leaves composition.
                val selectedRecordings = remember { androidx.compose.runtime.mutableStateOf<List<CallRecordingResponse>>(emptyList()) }
                // Holds the name shown as the dialog title.
                val selectedRecordingName = remember { androidx.compose.runtime.mutableStateOf("") }

                // Dismissing the dialog empties the list, which removes the dialog on the next
                // recomposition.
                if (selectedRecordings.value.isNotEmpty()) {
                    AlertDialog(
                        onDismissRequest = { selectedRecordings.value = emptyList() },
                        confirmButton = contactlistConfirmButton(selectedRecordings),
                        title = contactlistDialogTitle(selectedRecordingName),
                        text = contactlistDialogText(selectedRecordings.value, viewModel, selectedRecordings)
                    )
                }

                // With no call summaries, the empty message is shown even if recordings were
                // synced, since none of them can be matched to a row.
                if (callSummaries.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = stringResource(R.string.contacts_no_calls),
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                    }
                } else {
                    // The contacts State holder is passed to the rows, so rows can read its latest
                    // value without this lambda being rebuilt.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        content = remember(callSummaries, contacts, recordingsByKey, onNavigateToChat, viewModel) {
                    { callListScope: LazyListScope ->
                        callListScope.items(
                            callSummaries.size,
                            null,
                            { null },
                            { i -> CallLogItemContent(callSummaries, recordingsByKey, onNavigateToChat, contacts, viewModel, selectedRecordings, selectedRecordingName)(this, i) }
                        )
                    }
                }
                    )
                }
            }
        }
    }
}
