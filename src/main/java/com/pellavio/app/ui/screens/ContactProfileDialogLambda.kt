/*
 * Builds the scrolling body of a contact profile: a header, a media strip or an empty-state
 * message, then notification and block menu rows. The class is built with the contact, the media
 * lists and several MutableState holders. invoke reads those holders and writes to them only from
 * click handlers, so the caller that owns the states decides which dialog or screen opens.
 * Blocking only raises a confirmation flag, while unblocking calls viewModel.unblockUser at once.
 * invoke runs in a composable context and takes the padding that a surrounding scaffold supplies.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.ContactNotificationSettings
import com.pellavio.app.R
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.unblockUser

// Kişi profili diyaloğunun içeriği
internal class ContactProfileDialogLambda(
    private val contact: ContactEntity,
    private val stripEntries: List<GalleryEntry>,
    private val viewModel: MainViewModel,
    private val isBlocked: Boolean,
    private val remoteLinks: MutableState<String?>,
    private val showEnlargedAvatar: MutableState<Boolean>,
    private val showAllMedia: MutableState<Boolean>,
    private val mediaMessages: List<MessageEntity>,
    private val mediaActionMessage: MutableState<MessageEntity?>,
    private val mediaActionUrl: MutableState<String?>,
    private val notifSettings: MutableState<ContactNotificationSettings>,
    private val showNotificationSettings: MutableState<Boolean>,
    private val showBlockConfirm: MutableState<Boolean>,
) {
    /**
     * Being an operator invoke, the instance can be called like a composable lambda. Each
     * recomposition reads remoteLinks.value and notifSettings.value again, so changes to either
     * refresh the header and the rows.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Whether the strip, the count and the arrow appear depends only on stripEntries. The
        // number shown in the "show all" label comes from mediaMessages instead.
        val hasMedia = stripEntries.isNotEmpty()
        // The settings are read once per composition, so the icon and the subtitle below are taken
        // from the same snapshot.
        val ns = notifSettings.value
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ContactProfileHeader(
                contact = contact,
                remoteLinks = remoteLinks.value,
                onAvatarClick = { showEnlargedAvatar.value = true },
            )
            Spacer(Modifier.height(8.dp))
            // The row is tappable only when there is at least one strip entry. With an empty list,
            // taps do nothing and only the title is shown.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = hasMedia) { showAllMedia.value = true }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take the free width, which pushes the count and the
                // arrow to the right edge.
                Text(
                    stringResource(R.string.contact_profile_media),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                if (hasMedia) {
                    // The format argument is the full media message count. For example, seven
                    // media messages give the show-all string formatted with 7.
                    Text(
                        stringResource(R.string.contact_profile_show_all, mediaMessages.size),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The arrow has no content description because the count text beside it
                    // already labels the row.
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            if (!hasMedia) {
                Text(
                    stringResource(R.string.contact_profile_no_media),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontSize = 13.sp,
                )
            } else {
                // The grid has a fixed height, so it stays bounded inside the vertically scrolling
                // column and scrolls sideways on its own. With two rows and 4dp spacing, each row
                // gets (224 − 4) / 2 = 110dp. Entries fill each column top to bottom before moving
                // right.
                LazyHorizontalGrid(
                    modifier = Modifier.fillMaxWidth().height(224.dp),
                    rows = GridCells.Fixed(2),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // entryKey ties each thumbnail's state to its entry when the list changes.
                    // Keys must be unique within stripEntries, or the lazy grid fails.
                    items(stripEntries, key = { it.entryKey }) { entry ->
                        GalleryThumbnail(
                            entry = entry,
                            viewModel = viewModel,
                            mediaActionMessage = mediaActionMessage,
                            mediaActionUrl = mediaActionUrl,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            HorizontalDivider()
            // A muted state switches the icon to NotificationsOff. The subtitle is a summary built
            // from the same settings.
            ContactMenuRow(
                icon = if (ns.isMuted()) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
                title = stringResource(R.string.contact_profile_notifications),
                subtitle = contactNotificationSummary(ns),
                onClick = { showNotificationSettings.value = true },
            )
            // This divider is inset from the start, so it does not run under the leading icon
            // area.
            HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
            // One row serves both directions. The title and the click action depend on isBlocked,
            // which is fixed when the instance is created.
            ContactMenuRow(
                icon = Icons.Filled.Block,
                title = stringResource(
                    if (isBlocked) R.string.contacts_unblock_confirm else R.string.contacts_block_confirm,
                ),
                subtitle = null,
                tint = MaterialTheme.colorScheme.error,
                onClick = {
                    if (isBlocked) viewModel.unblockUser(contact.userId)
                    else showBlockConfirm.value = true
                },
            )
            // This spacer leaves room below the last row when the column is scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
