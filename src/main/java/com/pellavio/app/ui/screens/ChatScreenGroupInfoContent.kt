/*
 * Shows a group's info screen in Compose: a header with picture, name, description and member
 * count, then a tab row and the body of the chosen tab. Most state is owned by the caller,
 * including the tab indices, pager state, fullscreen image, media action targets and the member
 * marked for removal; this code only reads and writes it. In the media tab, two effects keep the
 * media tab row and the horizontal pager in step, one for each direction. The members tab can open
 * a dialog whose chosen contact ids go to addGroupMembers on the view model.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.GroupAppointmentResponse
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.addGroupMembers

/**
 * Body of the group info screen: picture, name and description, then one of [mainTabs]
 * ("Mitglieder", "Medien", "Termine"). Members are listed with their roles (the creator changes
 * roles; admins add contacts and remove others; everyone can remove themselves, i.e. leave); the
 * media tab shows the group's media in [mediaTabs]; a tap on one sets [mediaActionMessage] or
 * [mediaActionUrl].
 */
@Composable
internal fun ChatScreenGroupInfoContent(
    padding: PaddingValues,
    mediaTabs: List<String>,
    pagerState: PagerState,
    group: GroupEntity,
    members: List<GroupMemberInfo>,
    myUser: State<UserEntity?>,
    viewModel: MainViewModel,
    groupId: String,
    upcomingAppointments: List<GroupAppointmentResponse>,
    fullscreenImageUrl: MutableState<String?>,
    mainTab: MutableIntState,
    mainTabs: List<String>,
    selectedMediaTab: MutableIntState,
    groupedMedia: Map<String, List<MessageEntity>>,
    mediaActionMessage: MutableState<MessageEntity?>,
    mediaActionUrl: MutableState<String>,
    memberToRemoveInfo: MutableState<GroupMemberInfo?>,
) {
    // Rights are worked out again on each recomposition. The group's creator, or a member listed
    // with role "admin", may remove others and also gets the add entry.
    val myId = myUser.value?.userId
    val isCreator = group.createdBy == myId
    val canRemoveOthersHere = isCreator || members.any { it.userId == myId && it.role == "admin" }
    Column(Modifier.fillMaxSize().padding(padding)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // When the group has no image, imageUrl is null and the click is disabled, so the
            // fullscreen state is never set to null from here.
            val imageUrl = group.groupImageUrl?.let { viewModel.toAbsoluteUrl(it) }
            Box(Modifier.clickable(enabled = imageUrl != null) { fullscreenImageUrl.value = imageUrl }) {
                ContactlistAvatar(imageUrl, group.name, viewModel, size = 96.dp)
            }
            Spacer(Modifier.height(8.dp))
            Text(group.name, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            group.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // The loaded member list wins; an empty list falls back to the stored count, so
            // members empty and memberCount 5 shows "5 Mitglieder".
            Text("${members.size.takeIf { it > 0 } ?: group.memberCount} Mitglieder", fontSize = 13.sp)
        }
        TabRow(selectedTabIndex = mainTab.intValue) {
            mainTabs.forEachIndexed { index, title ->
                Tab(selected = mainTab.intValue == index, onClick = { mainTab.intValue = index }, text = { Text(title) })
            }
        }
        // An out-of-range tab index gives null, and any title other than "Medien" or "Termine"
        // lands in the members branch.
        when (mainTabs.getOrNull(mainTab.intValue)) {
            "Medien" -> {
                // This effect restarts whenever the chosen media tab changes, and the next one
                // restarts whenever the pager's page changes. Together they run the syncing
                // lambdas in both directions.
                LaunchedEffect(selectedMediaTab.intValue) { GroupInfoScreenPagerScroll(pagerState, selectedMediaTab)() }
                LaunchedEffect(pagerState.currentPage) { GroupInfoScreenSelectedTabSync(pagerState, selectedMediaTab)() }
                // The page reports a tapped picture's own address; it is handed on as it comes.
                val tappedUrl = remember { mutableStateOf<String?>(null) }
                // The slot is reset to null after forwarding. A second tap on the same picture
                // would otherwise write an equal value, and the effect would not restart.
                LaunchedEffect(tappedUrl.value) { tappedUrl.value?.let { mediaActionUrl.value = it; tappedUrl.value = null } }
                // The tab row's content comes from the lambda built by GroupMediaTabs and is
                // invoked in place.
                ScrollableTabRow(selectedTabIndex = selectedMediaTab.intValue, edgePadding = 8.dp) { GroupMediaTabs(mediaTabs, groupedMedia, selectedMediaTab)() }
                // The context is read once in composition and handed to every page's content
                // lambda.
                val context = LocalContext.current
                // weight(1f) gives the pager all height left in the outer column below the header
                // and both tab rows.
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().weight(1f)) { page ->
                    ChatMediaPageContent(mediaTabs, groupedMedia, viewModel, mediaActionMessage, tappedUrl, context)(this, page)
                }
            }
            "Termine" -> LazyColumn(Modifier.fillMaxSize()) {
                // With no appointments, only this placeholder shows, because the items call below
                // adds nothing.
                if (upcomingAppointments.isEmpty()) item { Text("Keine Termine", Modifier.padding(16.dp)) }
                // Keys are appointment ids, which must be unique within the list, or LazyColumn
                // rejects the duplicate key.
                items(upcomingAppointments, key = { it.id }) { a ->
                    val chosen = a.options.firstOrNull { it.id == a.selectedOptionId }
                    // The second line shows the selected option's date with 'T' turned into a
                    // space and cut to 16 characters, so "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD
                    // hh:mm". If no option matches, it shows the count, such as "3
                    // Terminvorschläge". A non-blank location is appended after " · ".
                    ListItem(
                        headlineContent = { Text(a.title, fontWeight = FontWeight.SemiBold) },
                        supportingContent = {
                            Text(listOfNotNull(chosen?.let { it.date.replace('T', ' ').take(16) } ?: "${a.options.size} Terminvorschläge", a.location?.takeIf { it.isNotBlank() }).joinToString(" · "))
                        },
                    )
                    HorizontalDivider()
                }
            }
            else -> {
                // This flag lives in the members branch, so switching tabs drops it and closes an
                // open dialog.
                val adding = remember { mutableStateOf(false) }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Items are built by index and keyed by userId. Each row is drawn by the
                    // lambda from MemberListItem, which gets the item scope and the index.
                    items(
                        members.size,
                        key = { members[it].userId },
                        itemContent = { MemberListItem(members, isCreator, canRemoveOthersHere, group, viewModel, groupId, myUser, memberToRemoveInfo)(this, it) },
                    )
                    // Admins add contacts to the group.
                    if (canRemoveOthersHere) item {
                        ListItem(
                            headlineContent = { Text("Mitglieder hinzufügen") },
                            leadingContent = { Icon(Icons.Default.PersonAdd, contentDescription = null) },
                            modifier = Modifier.clickable { adding.value = true },
                        )
                    }
                }
                // The callback clears the flag, and both confirm and cancel call it.
                if (adding.value) GroupAddMembersDialog(viewModel, groupId, members) { adding.value = false }
            }
        }
    }
}

/** The accepted contacts that are not yet members, to be added to the group. */
@Composable
private fun GroupAddMembersDialog(viewModel: MainViewModel, groupId: String, members: List<GroupMemberInfo>, onDismiss: () -> Unit) {
    // Contacts start as an empty list until the flow emits. Only accepted, non-bot contacts who
    // are not yet members remain, and the filter runs again when members change.
    val contacts = viewModel.contacts.collectAsState(emptyList()).value
        .filter { c -> c.status == "accepted" && !c.isBot && members.none { it.userId == c.userId } }
    // The selection is remembered only while the dialog is composed, so each opening starts with
    // nothing selected.
    val selected = remember { mutableStateListOf<String>() }
    // Confirm is enabled only with at least one selection. It passes a copied list of ids to
    // addGroupMembers and then closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Mitglieder hinzufügen") },
        text = {
            if (contacts.isEmpty()) Text("Keine weiteren Kontakte")
            else LazyColumn(Modifier.heightIn(max = 300.dp)) {
                items(contacts, key = { it.userId }) { c ->
                    val checked = c.userId in selected
                    // The whole row toggles the contact's id in or out of the selection, based on
                    // the checked value read for this composition.
                    Row(
                        Modifier.fillMaxWidth().clickable { if (checked) selected.remove(c.userId) else selected.add(c.userId) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With a null onCheckedChange the checkbox only displays the state, so the
                        // row's click is the one toggle path and a tap cannot toggle twice.
                        Checkbox(checked = checked, onCheckedChange = null)
                        // The row shows only the display name; the userId is the value that gets
                        // selected and sent.
                        Text(c.displayName)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = selected.isNotEmpty(), onClick = { viewModel.addGroupMembers(groupId, selected.toList()); onDismiss() }) { Text("Hinzufügen") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    )
}
