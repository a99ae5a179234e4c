/*
 * Converts the current message list into chat list items and publishes them as the produced state
 * value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.pellavio.app.data.local.MessageEntity

/**
 * Items producer for the chat list.
 */
internal suspend fun ProduceStateScope<List<ChatListItem>>.produceChatItems(
    myUserId: String,
    groupSenderLookup: Map<String, GroupSenderDisplay>,
    messages: State<List<MessageEntity>>
) {
    // Reads the message snapshot once, so this call sees no later change to the messages.
    val msgList = messages.value
    value = buildChatItemList(msgList, myUserId, groupSenderLookup)
}
