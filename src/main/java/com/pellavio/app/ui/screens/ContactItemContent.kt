/*
 * Builds one contact row for a lazy list from its index, turning row gestures into writes on
 * caller-owned mutable states. It collects the contact's last message from the view model and
 * passes it, the selection flag and remembered callbacks to ContactItem. The caller learns of long
 * presses, delete requests and avatar taps by watching longPressContact, deleteTargetContact and
 * profileCardContact.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.ui.MainViewModel

internal class ContactItemContent(
    private val items: List<ContactEntity>,
    private val viewModel: MainViewModel,
    private val primaryColor: Color,
    private val onNavigateToChat: (String) -> Unit,
    private val onNavigateToStatusView: (String) -> Unit,
    private val selectedDeleteId: MutableState<String?>,
    private val longPressContact: MutableState<ContactEntity?>,
    private val deleteTargetContact: MutableState<ContactEntity?>,
    private val profileCardContact: MutableState<ContactEntity?>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val contact = items[index]
        // Null until the view model's flow first emits for this contact's userId.
        val lastMessage by viewModel.getLastMessageForChat(contact.userId).collectAsState(null)
        // Rebuilt when the contact or navigation callback changes; selectedDeleteId is read at tap
        // time, not captured as a value.
        val onClick = remember(onNavigateToChat, contact) {
            {
                // A tap while an item is selected only clears the selection
                if (selectedDeleteId.value != null) {
                    selectedDeleteId.value = null
                } else {
                    onNavigateToChat(contact.userId)
                }
            }
        }
        // Reading the state here recomposes the row whenever the selection moves.
        val isSelected = selectedDeleteId.value == contact.userId
        val onLongClick = remember(contact) {
            { longPressContact.value = contact }
        }
        val onDelete = remember(contact) {
            { deleteTargetContact.value = contact }
        }
        // Keyed only on viewModel because the lambda takes the userId as its argument instead of
        // capturing the contact.
        val onStatusViewed = remember(viewModel) {
            { userId: String -> viewModel.markStatusViewed(userId) }
        }
        val onAvatarClick = remember(contact) {
            { profileCardContact.value = contact }
        }
        ContactItem(
            contact,
            lastMessage,
            viewModel,
            primaryColor,
            onClick,
            isSelected,
            onLongClick,
            onDelete,
            onNavigateToStatusView,
            onStatusViewed,
            onAvatarClick,
        )
    }
}
