/*
 * Tells the view model a chat was opened, then loads data by chat kind: group messages and members
 * for groups, or messages, scheduled messages and peer-to-peer setup for direct chats.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.initP2PChat
import com.pellavio.app.ui.loadGroupMembers
import com.pellavio.app.ui.loadGroupMessages
import com.pellavio.app.ui.loadScheduledMessages

/** When user opens chat: notify the view model and load the chat's data. */
internal suspend fun OpenChat(
    viewModel: MainViewModel,
    chatId: String,
    isGroup: Boolean,
    isSelfChat: Boolean
) {
    viewModel.onChatOpened(chatId, isGroup)
    // The self chat gets only the open notice, with nothing loaded.
    if (!isSelfChat) {
        if (isGroup) {
            viewModel.loadGroupMessages(chatId)
            viewModel.loadGroupMembers(chatId)
        } else {
            viewModel.loadMessages(chatId)
            viewModel.loadScheduledMessages()
            viewModel.initP2PChat(chatId)
        }
    }
}
