/*
 * Draws the rows of the contact list: a shared round avatar, a contact row, a group row and the
 * self-notes row, plus two plain helpers that turn a chat's last message into a one-line preview
 * and a timestamp into a short time label. The contact and group rows take their data and their
 * actions from the caller. They read typing state from view-model flows and work out the unread
 * dot and the subtitle themselves. They show a delete menu while the caller's selection flag is
 * set, and a local dismissed flag lets that menu close itself without the caller. Each row ends
 * with a divider indented to the text column.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Rows of the contact list: contacts, groups and the self-notes entry.

/**
 * Round avatar: the image at [imageUrl] (server paths are resolved by the view model), else the
 * first letter of [name], else [fallbackIcon]. A coloured ring marks [ringColor] (a status).
 */
@Composable
internal fun ContactlistAvatar(
    imageUrl: String?,
    name: String,
    viewModel: MainViewModel,
    size: Dp = 48.dp,
    ringColor: Color? = null,
    fallbackIcon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    // The border is drawn on the outer bounds and the 3dp padding comes before size(), so the ring
    // sits outside the avatar and adds 6dp overall: a 48dp avatar with a status ring takes 54dp.
    val ringModifier = if (ringColor != null) Modifier.border(2.dp, ringColor, CircleShape).padding(3.dp) else Modifier
    Box(
        modifier = modifier.then(ringModifier).size(size).clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center
    ) {
        // The icon is used only when one is given and there is no image URL; in every other case
        // the initial letter is drawn, even when an image will cover it.
        if (fallbackIcon != null && imageUrl.isNullOrBlank()) {
            Icon(fallbackIcon, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        } else {
            // The first non-blank character is upper-cased, and a blank name gives "?". The letter
            // is 40 % of the avatar size, for example 19.2sp for 48dp.
            Text(
                name.trim().firstOrNull()?.uppercase() ?: "?",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
                fontSize = (size.value * 0.4f).sp
            )
        }
        // The image is the last child of the Box, so it paints over the letter or icon once it has
        // loaded. Server paths are passed through toAbsoluteUrl first.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = viewModel.toAbsoluteUrl(imageUrl),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size).clip(CircleShape)
            )
        }
    }
}

/** Short preview of a chat's last message: its text, or a label for media. */
internal fun lastMessagePreview(message: MessageEntity?): String {
    // An empty result means "no preview": ContactItem then hides its subtitle line and GroupItem
    // shows the member count instead.
    if (message == null) return ""
    // A "text" message with null content gives an empty string. An unknown media type falls back
    // to its non-blank content, or else to the raw type name, so a message of type "sketch" with
    // no content shows as "sketch".
    return when (message.mediaType) {
        "text" -> message.content.orEmpty()
        "image", "multi_image" -> "📷 Foto"
        "video" -> "🎬 Video"
        "audio" -> "🎤 Sprachnachricht"
        "audio_music" -> "🎵 Musik"
        "gif" -> "GIF"
        "sticker" -> "Sticker"
        "pdf", "document", "file" -> "📄 Dokument"
        "location", "live_location" -> "📍 Standort"
        "call" -> "📞 Anruf"
        "poll" -> "📊 Umfrage"
        "3d", "3dprint" -> "🧊 3D-Datei"
        else -> message.content?.takeIf { it.isNotBlank() } ?: message.mediaType
    }
}

/** "14:07" for today, "gestern", else "05.03.". Empty for 0. */
internal fun contactlistTimeLabel(timestamp: Long): String {
    // ContactItem and GroupItem pass 0 when a chat has no last message, so such rows show no time.
    if (timestamp <= 0L) return ""
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = timestamp }
    val sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
    // Days are compared by day-of-year only within the same calendar year. A message from 31
    // December seen on 1 January therefore takes the "dd.MM." branch, not "gestern". A later
    // timestamp in the same year gives a negative difference and also shows as a date.
    val dayDiff = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
    return when {
        // Both Calendar and Date use the device's default time zone, so "today" is the local day.
        sameYear && dayDiff == 0 -> SimpleDateFormat("HH:mm", Locale.GERMAN).format(Date(timestamp))
        sameYear && dayDiff == 1 -> "gestern"
        else -> SimpleDateFormat("dd.MM.", Locale.GERMAN).format(Date(timestamp))
    }
}

/**
 * One contact row. A tap calls [onClick], a long press [onLongPress]; the avatar opens the
 * contact's statuses when it has active ones ([onStatus] with the contact's id, then
 * [onNavigateToStatusView]) and the profile card ([onProfile]) otherwise. While [dropdownOpen] the
 * row shows its delete menu. [accountDisplayName] names the other account a foreign row comes
 * from.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ContactItem(
    contact: ContactEntity,
    lastMessage: MessageEntity?,
    viewModel: MainViewModel,
    primaryColor: Color,
    onClick: () -> Unit,
    dropdownOpen: Boolean = false,
    onLongPress: () -> Unit = {},
    onDelete: () -> Unit = {},
    onNavigateToStatusView: (String) -> Unit = {},
    onStatus: (String) -> Unit = {},
    onProfile: () -> Unit = {},
    accountDisplayName: String? = null,
) {
    // Whether the contact has a status that has not expired; checked again when the row's
    // contact changes.
    val hasStatus by produceState(false, contact.userId) {
        // The count is taken against the current time only when the effect runs, so a status that
        // expires while the row stays composed keeps its ring until the key changes. Any error
        // counts as no status.
        value = try { viewModel.statusDao.hasActiveStatus(contact.userId, System.currentTimeMillis()) > 0 } catch (_: Exception) { false }
    }
    // Each row collects the shared set of typing contact ids itself and checks only its own id.
    val typing = viewModel.typingContactIds.collectAsState().value.contains(contact.userId)
    val myId = viewModel.myId
    // The dot needs an unread last message sent by this contact itself. The user's own messages
    // never mark the row unread, and neither do messages from anyone else in the chat.
    val unread = lastMessage != null && !lastMessage.isRead && lastMessage.senderId != myId && lastMessage.senderId == contact.userId
    // The menu closes itself on dismiss; a new long press opens it again.
    var menuDismissed by remember(dropdownOpen) { mutableStateOf(false) }
    // The Box holds the row and the menu together so that the DropdownMenu is anchored to this
    // row.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = { menuDismissed = false; onLongPress() })
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar gets its own clickable, clipped to a circle, so a tap on it opens a
            // status or the profile instead of reaching the row's onClick.
            ContactlistAvatar(
                imageUrl = contact.profileImageUrl,
                name = contact.displayName,
                viewModel = viewModel,
                ringColor = if (hasStatus) primaryColor else null,
                modifier = Modifier.clip(CircleShape).clickable {
                    // onStatus runs before onNavigateToStatusView, and both get the same contact
                    // id.
                    if (hasStatus) {
                        onStatus(contact.userId)
                        onNavigateToStatusView(contact.userId)
                    } else {
                        onProfile()
                    }
                }
            )
            Spacer(Modifier.width(12.dp))
            // The weight lets the name column take the free width, which keeps the time column
            // pinned to the end.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize while still
                    // leaving room for the verified and BOT markers after it.
                    Text(
                        contact.displayName,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    if (contact.isVerified) {
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Default.Verified, contentDescription = null, tint = primaryColor, modifier = Modifier.size(14.dp))
                    }
                    if (contact.isBot) {
                        Spacer(Modifier.width(4.dp))
                        Text("BOT", fontSize = 9.sp, color = primaryColor, fontWeight = FontWeight.Bold)
                    }
                }
                // Typing wins over the foreign-account label, which wins over the pending-request
                // text, which wins over the last-message preview. A pending contact who is typing
                // therefore shows "schreibt …".
                val subtitle = when {
                    typing -> "schreibt …"
                    accountDisplayName != null -> accountDisplayName
                    contact.status == "pending" -> "Anfrage ausstehend"
                    else -> lastMessagePreview(lastMessage)
                }
                // The line is left out when the preview is empty, for example for a contact with
                // no messages.
                if (subtitle.isNotEmpty()) {
                    Text(
                        subtitle,
                        fontSize = 13.sp,
                        color = if (typing) primaryColor else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    contactlistTimeLabel(lastMessage?.timestamp ?: 0L),
                    fontSize = 11.sp,
                    color = if (unread) primaryColor else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The dot and the coloured time both follow the same unread flag.
                if (unread) {
                    Spacer(Modifier.size(4.dp))
                    Box(Modifier.size(10.dp).clip(CircleShape).background(primaryColor))
                }
            }
        }
        // The menu is open only while the caller's flag is set and it has not been dismissed here.
        // Because menuDismissed is remembered with dropdownOpen as key, it is reset each time the
        // caller's flag changes, and the delete entry sets it before calling onDelete so the menu
        // closes even if the caller keeps its flag.
        DropdownMenu(expanded = dropdownOpen && !menuDismissed, onDismissRequest = { menuDismissed = true }) {
            DropdownMenuItem(
                text = { Text("Kontakt löschen", color = MaterialTheme.colorScheme.error) },
                onClick = { menuDismissed = true; onDelete() },
                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) }
            )
        }
    }
    // The 76dp start inset is the row padding plus the avatar plus the spacer (16 + 48 + 12), so
    // the line starts under the text column.
    HorizontalDivider(modifier = Modifier.padding(start = 76.dp), thickness = 0.5.dp)
}

/**
 * One group row. A tap calls [onNavigateToGroupChat], a long press [onSelectDelete], which opens
 * the row's menu ([isSelected]) with pin and delete entries.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GroupItem(
    group: GroupEntity,
    viewModel: MainViewModel,
    isPinned: Boolean,
    isSelected: Boolean,
    onNavigateToGroupChat: () -> Unit,
    onSelectDelete: () -> Unit,
    onSetDeleteTarget: () -> Unit,
    onTogglePin: () -> Unit,
) {
    // The flow is remembered per group id so it is not created again on each recomposition. Until
    // it emits, the value is null and the preview falls back to the member count.
    val lastMessage by remember(group.groupId) { viewModel.getLastMessageForChat(group.groupId) }.collectAsState(null)
    // A group missing from the typing map counts as nobody typing.
    val typingMembers = viewModel.typingGroupMembers.collectAsState().value[group.groupId].orEmpty()
    // The menu closes itself on dismiss; a new long press opens it again.
    var menuDismissed by remember(isSelected) { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onNavigateToGroupChat, onLongClick = { menuDismissed = false; onSelectDelete() })
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Groups without an image show the group icon instead of an initial.
            ContactlistAvatar(group.groupImageUrl, group.name, viewModel, fallbackIcon = Icons.Default.Group)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(group.name, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                    if (isPinned) {
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Default.PushPin, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                    }
                }
                // Typing wins over the preview. A group without messages shows its member count
                // instead, for example "4 Mitglieder".
                Text(
                    if (typingMembers.isNotEmpty()) "schreibt …"
                    else lastMessagePreview(lastMessage).ifEmpty { "${group.memberCount} Mitglieder" },
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Group rows have no unread state, so the time always uses the neutral colour.
            Text(contactlistTimeLabel(lastMessage?.timestamp ?: 0L), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // This follows the same open and dismiss rule as ContactItem. Pin and delete both set the
        // dismissed flag before calling out.
        DropdownMenu(expanded = isSelected && !menuDismissed, onDismissRequest = { menuDismissed = true }) {
            // The outlined pin marks the entry that unpins, and the filled pin the entry that
            // pins.
            DropdownMenuItem(
                text = { Text(if (isPinned) "Loslösen" else "Anheften") },
                onClick = { menuDismissed = true; onTogglePin() },
                leadingIcon = { Icon(if (isPinned) Icons.Outlined.PushPin else Icons.Default.PushPin, contentDescription = null) }
            )
            // This entry only hands the group to onSetDeleteTarget; the row itself deletes
            // nothing.
            DropdownMenuItem(
                text = { Text("Gruppe löschen", color = MaterialTheme.colorScheme.error) },
                onClick = { menuDismissed = true; onSetDeleteTarget() },
                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) }
            )
        }
    }
    HorizontalDivider(modifier = Modifier.padding(start = 76.dp), thickness = 0.5.dp)
}

/** The entry of the self-notes chat ("Knotes"). */
@Composable
internal fun SelfNotesListItem(onClick: () -> Unit) {
    // The self-notes row has no long press and no menu, only a plain tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 48dp circle matches the default avatar size, so this row lines up with the contact
        // and group rows.
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.AutoMirrored.Filled.Note, contentDescription = null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            // Both texts are fixed; the row shows no preview of the last note.
            Text("Knotes", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text("Notizen an dich selbst", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // The same 76dp inset as the other rows keeps the dividers aligned.
    HorizontalDivider(modifier = Modifier.padding(start = 76.dp), thickness = 0.5.dp)
}
