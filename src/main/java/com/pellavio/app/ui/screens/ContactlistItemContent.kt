/*
 * Draws one row of a lazy contact list by index, picking a layout from the row's ContactRowEntry
 * kind. The caller owns the MutableState holders passed in. This class reads selectedDeleteId to
 * decide which dropdown is open and passes the other holders to the row callbacks. Local rows
 * follow their chat's last message. Foreign rows show a ContactEntity built from the entry, and
 * clicking one goes to ContactCardSwitchAccount.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.ui.MainViewModel

internal class ContactlistItemContent(
    private val items: List<ContactRowEntry>,
    private val viewModel: MainViewModel,
    private val primaryColor: Color,
    private val onNavigateToChat: (String) -> Unit,
    private val onNavigateToStatusView: (String) -> Unit,
    private val selectedDeleteId: MutableState<String?>,
    private val longPressContact: MutableState<ContactEntity?>,
    private val deleteTargetContact: MutableState<ContactEntity?>,
    private val profileCardContact: MutableState<ContactEntity?>
) {

    /**
     * The lazy list calls this once per index; the LazyItemScope argument is unused. i must lie
     * within items, or items[i] throws.
     */
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) {
        when (val row = items[i]) {
            is ContactRowEntry.Local -> {
                val contact = row.contact
                // The flow is looked up by the contact's userId. collectAsState starts at null, so
                // the row first draws with no last message and recomposes when the flow emits.
                val lastMessage = viewModel.getLastMessageForChat(contact.userId)
                    .collectAsState(initial = null).value
                // The dropdown is open only on the row whose userId equals selectedDeleteId. For
                // example, "a1" opens just contact a1's menu, and null opens none.
                ContactItem(
                    contact = contact,
                    lastMessage = lastMessage,
                    viewModel = viewModel,
                    primaryColor = primaryColor,
                    onClick = ContactRowOpenChat(onNavigateToChat, contact, selectedDeleteId),
                    dropdownOpen = selectedDeleteId.value == contact.userId,
                    onLongPress = ContactRowLongPress(contact, longPressContact),
                    onDelete = ContactRowDeleteTarget(contact, deleteTargetContact),
                    onNavigateToStatusView = onNavigateToStatusView,
                    onStatus = ContactRowStatus(viewModel),
                    onProfile = ContactRowProfileCard(contact, profileCardContact)
                )
            }
            is ContactRowEntry.Foreign -> {
                val e = row.entry
                // fakeNumber and userInfo are empty strings because the foreign entry carries no
                // such fields; only id, name, image and verification come across.
                val ghost = ContactEntity(
                    userId = e.userId, fakeNumber = "", username = e.displayName, userInfo = "",
                    profileImageUrl = e.profileImageUrl, isVerified = e.isVerified
                )
                // Only onClick is passed, so the long-press, delete, status and profile callbacks
                // keep ContactItem's defaults. accountDisplayName comes from the entry's
                // sourceAccountDisplayName.
                ContactItem(
                    contact = ghost,
                    lastMessage = null,
                    viewModel = viewModel,
                    primaryColor = primaryColor,
                    onClick = ContactCardSwitchAccount(viewModel, e),
                    accountDisplayName = e.sourceAccountDisplayName
                )
            }
        }
    }
}
