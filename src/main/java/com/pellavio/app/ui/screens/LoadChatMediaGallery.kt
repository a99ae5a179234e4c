/*
 * Clears the chat's media gallery, then asks the view model for more media, passing the first
 * media message's id, or null when the list is empty.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/** Moved out of ChatScreen */
internal suspend fun loadChatMediaGallery(viewModel: MainViewModel, chatId: String, isGroup: Boolean, mediaMessages: List<MessageEntity>) {
            viewModel.resetChatMediaGallery(chatId)
            val firstMediaMessageId = mediaMessages.firstOrNull()?.messageId
            viewModel.loadMoreChatMedia(chatId, isGroup, firstMediaMessageId)
        }
