/*
 * Lays out the contact profile dialog as a Material 3 scaffold. The top bar gets the display name
 * and the dismiss callback, and the body gets the scaffold padding plus every other constructor
 * value unchanged. The MutableState fields are passed on as state holders rather than values, so
 * the body can change flags such as showBlockConfirm or mediaActionMessage and the caller that
 * created them sees the change. Keeping the values in fields lets Content be called without
 * arguments.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pellavio.app.ContactNotificationSettings
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

internal class ContactProfileDialogContent(
    private val displayName: String,
    private val onDismiss: () -> Unit,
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
    @Composable
    fun Content() {
        // The scaffold's padding is forwarded to the body so its content is inset below the top
        // bar instead of being drawn under it.
        Scaffold(
            topBar = {
                ContactProfileDialogTopBar(
                    displayName = displayName,
                    onDismiss = onDismiss,
                )
            },
        ) { padding ->
            ContactProfileDialogBody(
                padding = padding,
                contact = contact,
                stripEntries = stripEntries,
                viewModel = viewModel,
                isBlocked = isBlocked,
                remoteLinks = remoteLinks,
                showEnlargedAvatar = showEnlargedAvatar,
                showAllMedia = showAllMedia,
                mediaMessages = mediaMessages,
                mediaActionMessage = mediaActionMessage,
                mediaActionUrl = mediaActionUrl,
                notifSettings = notifSettings,
                showNotificationSettings = showNotificationSettings,
                showBlockConfirm = showBlockConfirm,
            )
        }
    }
}
