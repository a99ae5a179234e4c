/*
 * Builds the entries of a photo's dropdown menu: a save-to-gallery item that is always shown, and
 * a status-info item shown only for group messages that have an ID.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

@Composable
internal fun ColumnScope.DropdownMenuContent(
    viewModel: MainViewModel?,
    imageUrl: String?,
    message: MessageEntity,
    isGroup: Boolean,
    showPhotoMenu: MutableState<Boolean>,
    showMediaInfo: MutableState<Boolean>
) {
        // Both items set showPhotoMenu to false before acting, so any choice closes the caller's
        // menu; with a null viewModel this item only closes the menu.
        DropdownMenuItem(
            text = { Text("Save to Gallery") },
            onClick = {
                showPhotoMenu.value = false
                viewModel?.saveMediaToGallery(imageUrl, message.chatId, false)
            },
            leadingIcon = { Icon(Icons.Default.Save, null, tint = WhatsAppDarkText) }
        )
        // The info item is left out for non-group chats and for messages whose messageId is null.
        // Choosing it hands off to the caller by setting showMediaInfo to true.
        if (isGroup && message.messageId != null) {
            DropdownMenuItem(
                text = { Text("View Status Info") },
                onClick = {
                    showPhotoMenu.value = false
                    showMediaInfo.value = true
                },
                leadingIcon = { Icon(Icons.Default.Info, null, tint = WhatsAppDarkText) }
            )
        }
}
