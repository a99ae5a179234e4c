/*
 * Lets the user choose where content shared from another app goes, based on the view model's
 * pending share. The selection lives here in remembered state: sets of contact and group ids,
 * flags for own notes and status, and a single navigation target. That state is passed down to
 * ShareContent in the bottom bar. Sending runs through sendToSelected, which sends to every valid
 * target and then opens the status editor, sets the single target, or clears the share. Two
 * LaunchedEffects react to that outcome: a set target opens its chat, and a share cleared after a
 * send leaves the screen.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.LinkPreviewData
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.PendingShare
import com.pellavio.app.ui.SendDocumentMessage
import com.pellavio.app.ui.fetchLinkPreview
import kotlinx.coroutines.launch

/**
 * Picks the recipients of something another app shared (view model's pending share): up to five
 * contacts and groups, the own notes and, for pictures and videos, the status. A single picture
 * for one recipient goes through the image editor first; anything else is sent at once and, for a
 * single chat, that chat opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareTargetScreen(
    viewModel: MainViewModel,
    onOpenChat: (partnerId: String, isGroup: Boolean) -> Unit,
    onBack: () -> Unit,
    onEditImage: (imageUri: Uri, partnerId: String, caption: String?) -> Unit,
    onCreateStatus: () -> Unit,
) {
    // The value becomes null once the share is cleared; the screen then shows a placeholder
    // instead of the list.
    val pending by viewModel.pendingShare.collectAsState()
    // remember(viewModel) keeps the same flow across recompositions, so collectAsState does not
    // restart it. The list is empty until the flow first emits.
    val contacts = remember(viewModel) { viewModel.getContactsSortedByRecent() }.collectAsState(initial = emptyList())
    // Same pattern for groups: one remembered flow and an empty list until the first emission.
    val groups = remember(viewModel) { viewModel.groupDao.getAllGroups() }.collectAsState(initial = emptyList())
    val linkPreview = viewModel.linkPreview.collectAsState()
    // Snapshot state sets, so adding or removing an id recomposes the counts and check boxes that
    // read them.
    val selectedIds = remember { mutableStateSetOf<String>() }
    val selectedGroupIds = remember { mutableStateSetOf<String>() }
    val selectedSelfNotes = remember { mutableStateOf(false) }
    val selectedStatus = remember { mutableStateOf(false) }
    // Set only by sendToSelected, when exactly one chat was sent to; the effect below opens that
    // chat.
    val singleNavigationTarget = remember { mutableStateOf<String?>(null) }
    val singleNavigationIsGroup = remember { mutableStateOf(false) }
    // The raw search text; it is trimmed before filtering.
    val search = remember { mutableStateOf("") }

    // Clears the share and the link preview before leaving, so neither is left behind for the next
    // share. The system back gesture goes through this too.
    val leave: () -> Unit = {
        viewModel.clearPendingShare()
        viewModel.clearLinkPreview()
        onBack()
    }
    BackHandler(onBack = leave)

    // After sending to one chat, that chat opens (the route removes this screen).
    LaunchedEffect(singleNavigationTarget.value) {
        // The value is null on the first composition, so nothing happens until a target is set.
        // The share is cleared before the chat opens.
        singleNavigationTarget.value?.let { target ->
            viewModel.clearPendingShare()
            // The group flag is read here; sendToSelected sets it before the target, so it already
            // matches.
            onOpenChat(target, singleNavigationIsGroup.value)
        }
    }

    // A local copy, because the delegated `pending` property cannot be smart-cast; the branches
    // below treat `share` as non-null.
    val share = pending
    // Sent to several chats, the share is cleared and the screen goes; the editor and the status
    // creation take the share on themselves.
    val handedOn = remember { mutableStateOf(false) }
    // Keyed on whether the share is null, so it runs at start and at each switch. It leaves only
    // if something went to contacts, groups or notes, and the share was not handed to the editor,
    // not sent to a single chat, and not kept for the status. For example, with two contacts
    // chosen, sending clears the share and the screen goes back. With no share and nothing chosen,
    // it stays on the placeholder.
    LaunchedEffect(share == null) {
        // The selection is read at the moment the share turns null.
        val sent = selectedIds.size + selectedGroupIds.size > 0 || selectedSelfNotes.value
        if (share == null && sent && !handedOn.value && singleNavigationTarget.value == null && !selectedStatus.value) onBack()
    }
    // A shared link gets a preview that is sent along with the text.
    val sharedUrl = share?.text?.let { t -> Regex("""https?://\S+""").find(t)?.value }
    // Only text shares without files fetch a preview. The URL is the first http or https run up to
    // whitespace, and a new URL triggers a new fetch.
    LaunchedEffect(sharedUrl) { if (sharedUrl != null && share?.uris.isNullOrEmpty()) viewModel.fetchLinkPreview(sharedUrl) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Teilen mit …") },
                navigationIcon = { ClearShareButton(viewModel, onBack).Content() }
            )
        },
        bottomBar = {
            if (share != null) {
                // Counts each contact and group, plus one each for own notes and status. For
                // example, 2 contacts, 1 group and notes give 4.
                val totalSelected = selectedIds.size + selectedGroupIds.size + (if (selectedSelfNotes.value) 1 else 0) + (if (selectedStatus.value) 1 else 0)
                // True only for exactly one file whose MIME type starts with image/.
                val isImageShare = share.uris.size == 1 && share.mimeType?.startsWith("image/") == true
                // Pads the bar above the system navigation bar so the button stays reachable.
                Box(Modifier.navigationBarsPadding()) {
                    ShareContent(
                        isImageShare = isImageShare,
                        imageUriForShare = share.uris.firstOrNull(),
                        totalSelected = totalSelected,
                        selectedIds = selectedIds,
                        selectedGroupIds = selectedGroupIds,
                        onNavigateToImageEditor = { uri, target, caption ->
                            if (uri != null) {
                                // The editor sends; the share is done once it is open.
                                handedOn.value = true
                                // Cleared before the editor opens; handedOn keeps the share-null
                                // effect from also calling onBack.
                                viewModel.clearPendingShare()
                                onEditImage(uri, target, caption)
                            }
                        },
                        share = share,
                        viewModel = viewModel,
                        onNavigateToStatusCreate = onCreateStatus,
                        contacts = contacts,
                        linkPreview = linkPreview,
                        selectedSelfNotes = selectedSelfNotes,
                        selectedStatus = selectedStatus,
                        singleNavigationTarget = singleNavigationTarget,
                        singleNavigationIsGroup = singleNavigationIsGroup,
                        groups = groups,
                    ).Content()
                }
            }
        }
    ) { padding ->
        if (share == null) {
            // Without a share, only a centred grey hint is shown.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Es gibt nichts zu teilen.", color = Color.Gray)
            }
            // Ends the content lambda, so none of the list below is built.
            return@Scaffold
        }
        // The same count as in the bottom bar, passed to every contact and group row.
        val totalSelected = selectedIds.size + selectedGroupIds.size + (if (selectedSelfNotes.value) 1 else 0) + (if (selectedStatus.value) 1 else 0)
        val q = search.value.trim()
        // Refiltered only when a list or the trimmed query changes. Contacts must have status
        // "accepted", and names match case-insensitively (`true` is ignoreCase). Contacts come
        // first, then groups, in one untyped list.
        val rows: List<Any> = remember(contacts.value, groups.value, q) {
            val cs = contacts.value.filter { it.status == "accepted" && (q.isEmpty() || it.displayName.contains(q, true)) }
            val gs = groups.value.filter { q.isEmpty() || it.name.contains(q, true) }
            cs + gs
        }
        // Status is offered only for exactly one file whose MIME type is image or video.
        val canStatus = share.uris.size == 1 && (share.mimeType?.startsWith("image/") == true || share.mimeType?.startsWith("video/") == true)
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                OutlinedTextField(
                    value = search.value, onValueChange = { search.value = it },
                    placeholder = { Text("Suchen") }, leadingIcon = { Icon(Icons.Default.Search, null) },
                    singleLine = true, shape = RoundedCornerShape(24.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
            // The preview row appears only for text shares, which carry no files.
            if (share.uris.isEmpty()) {
                item { with(SharePreviewItem(share, linkPreview)) { Content() } }
            }
            // Status and own notes are hidden while a search is typed, so only matching contacts
            // and groups remain.
            if (canStatus && q.isEmpty()) {
                item { StatusItemContent(selectedStatus)(this) }
            }
            if (q.isEmpty()) {
                item { SelfNotesItemContent(selectedSelfNotes)(this) }
            }
            // Each row receives the whole mixed list and its index, plus the shared selection
            // state.
            items(rows.size) { i -> with(ShareTargetItemContent(rows, selectedIds, totalSelected, selectedGroupIds)) { Item(i) } }
        }
    }
}

@Composable
private fun ShareSpecialRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, so tapping anywhere toggles the same way as the check box.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The check box forwards to the same onClick, so both paths toggle once.
        Checkbox(checked = selected, onCheckedChange = { onClick() })
    }
    // The divider starts at 72 dp (16 dp padding, 44 dp circle, 12 dp spacer), in line with the
    // text.
    HorizontalDivider(modifier = Modifier.padding(start = 72.dp), thickness = 0.5.dp)
}

/** The own notes as a share target. */
@Composable
internal fun SelfNotesShareItem(selected: Boolean, onClick: () -> Unit) {
    // The subtitle is shown exactly as written.
    ShareSpecialRow(Icons.AutoMirrored.Filled.Note, "Eigene Notizen", "Knotes", selected, onClick)
}

/** A contact as a share target with its check box. */
@Composable
internal fun ShareContactItem(contact: ContactEntity, selected: Boolean, onToggle: () -> Unit, isSelectionMode: Boolean) {
    val context = androidx.compose.ui.platform.LocalContext.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
            // The initial is uppercased, or "?" for an empty name; it sits under the image and
            // shows until the image draws.
            Text(contact.displayName.firstOrNull()?.uppercase() ?: "?", fontWeight = FontWeight.Bold)
            if (!contact.profileImageUrl.isNullOrBlank()) {
                AsyncImage(model = contact.profileImageUrl, contentDescription = null, modifier = Modifier.size(44.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(contact.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The number line is left out when it is blank, so the name stands alone.
            if (contact.fakeNumber.isNotBlank()) Text(contact.fakeNumber, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The check box appears only in selection mode; tapping the row toggles in either mode.
        if (isSelectionMode) Checkbox(checked = selected, onCheckedChange = { onToggle() })
    }
}

/** A group as a share target with its check box. */
@Composable
internal fun ShareGroupItem(group: GroupEntity, selected: Boolean, onToggle: () -> Unit, isSelectionMode: Boolean) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.tertiaryContainer), contentAlignment = Alignment.Center) {
            // The group icon sits under the image, like a contact's initial.
            Icon(Icons.Default.Group, null)
            if (!group.groupImageUrl.isNullOrBlank()) {
                AsyncImage(model = group.groupImageUrl, contentDescription = null, modifier = Modifier.size(44.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(group.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${group.memberCount} Mitglieder", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (isSelectionMode) Checkbox(checked = selected, onCheckedChange = { onToggle() })
    }
}

/** Media type of a shared file for the chat, from its MIME type. */
private fun shareMediaType(mime: String?): String = when {
    mime == null -> "document"
    // gif is tested before image because "image/gif" also starts with "image/". For example,
    // "application/pdf" falls through to document.
    mime.startsWith("image/gif") -> "gif"
    mime.startsWith("image/") -> "image"
    mime.startsWith("video/") -> "video"
    // Audio files are sent with the type "audio_music".
    mime.startsWith("audio/") -> "audio_music"
    else -> "document"
}

/**
 * Sends the shared content to every selected chat: each file by its type (pictures, videos and
 * music as media, others as documents) with the caption as a text after it, or the text alone.
 * With the status selected the status editor opens afterwards (the share stays pending for it);
 * with exactly one chat selected it becomes [singleNavigationTarget], which opens it.
 */
internal fun sendToSelected(
    share: PendingShare,
    viewModel: MainViewModel,
    onNavigateToStatusCreate: () -> Unit,
    isSimpleNoteShare: Boolean,
    imageUriForShare: Uri?,
    totalSelected: Int,
    onNavigateToImageEditor: ((Uri?, String, String?) -> Unit)?,
    selectedIds: SnapshotStateSet<String>,
    selectedGroupIds: SnapshotStateSet<String>,
    selectedStatus: MutableState<Boolean>,
    selectedSelfNotes: MutableState<Boolean>,
    contacts: State<List<ContactEntity>>,
    singleNavigationTarget: MutableState<String?>,
    singleNavigationIsGroup: MutableState<Boolean>,
    linkPreview: State<LinkPreviewData?>,
) {
    // Pairs of (id, isGroup); own notes use the id "self_notes" as a non-group chat. The status is
    // not a chat target.
    val targets = selectedIds.map { it to false } + selectedGroupIds.map { it to true } +
        (if (selectedSelfNotes.value) listOf("self_notes" to false) else emptyList())
    // Only known contacts get messages; a stale id from an earlier list is skipped.
    val known = contacts.value.mapTo(HashSet()) { it.userId }
    // Groups and own notes pass unchecked; a contact id must be in the current contact list.
    val valid = targets.filter { (id, isGroup) -> isGroup || id == "self_notes" || id in known }
    for ((chatId, isGroup) in valid) {
        // A text-only share sends its text; blank text sends nothing to that chat.
        if (share.uris.isEmpty()) {
            val text = share.text.orEmpty()
            if (text.isNotBlank()) viewModel.sendMessage(chatId, text)
            continue
        }
        val single = share.uris.size == 1
        for (uri in share.uris) {
            // With several files the common MIME type is only a hint; each file's own type wins.
            val mime = (if (single) share.mimeType else null) ?: viewModel.context.contentResolver.getType(uri) ?: share.mimeType
            val type = shareMediaType(mime)
            // Documents go through SendDocumentMessage in a viewModelScope coroutine, which
            // outlives this screen's composition; all other types go through sendMediaMessage.
            if (type == "document") viewModel.viewModelScope.launch { SendDocumentMessage(viewModel, uri, chatId, isGroup)() }
            else viewModel.sendMediaMessage(chatId, uri, type)
        }
        // A non-blank caption follows the files as a separate text message in each chat.
        share.caption?.takeIf { it.isNotBlank() }?.let { viewModel.sendMessage(chatId, it) }
    }
    when {
        // Status takes precedence: even with chats chosen, the share is not cleared and no chat
        // opens, so the status editor can still read it.
        selectedStatus.value -> onNavigateToStatusCreate()
        valid.size == 1 -> {
            // The group flag is set before the target, so the effect keyed on the target reads the
            // matching flag.
            singleNavigationIsGroup.value = valid.first().second
            singleNavigationTarget.value = valid.first().first
        }
        else -> viewModel.clearPendingShare()
    }
}

/** What a text share sends: the link's preview if one loaded, else the text itself. */
@Composable
internal fun SharePreviewCard(share: PendingShare, preview: LinkPreviewData?) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The preview image is preferred, then the thumbnail; without either, the text starts at
        // the left edge.
        val image = preview?.previewImageUrl ?: preview?.thumbnailUrl
        if (image != null) {
            AsyncImage(model = image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)))
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            if (preview != null) {
                // The title is capped at two lines, with the domain (or the URL if there is none)
                // below it.
                Text(preview.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                (preview.domain ?: preview.url).let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1) }
            } else {
                // Without a loaded preview, the shared text itself is shown, cut after four lines.
                Text(share.text.orEmpty(), maxLines = 4, overflow = TextOverflow.Ellipsis, fontSize = 14.sp)
            }
        }
    }
}
