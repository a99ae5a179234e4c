/*
 * Models chat list rows as either a date header or a message that carries its stored entity with
 * preformatted time, optional viewed-at text, styled content, and optional group-sender and reply
 * details.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.text.AnnotatedString
import com.pellavio.app.data.local.MessageEntity

sealed class ChatListItem {
    data class DateHeader(val dateText: String) : ChatListItem()
    data class Message(
        val entity: MessageEntity,
        val formattedTime: String,
        val formattedViewedAt: String?,
        val annotatedContent: AnnotatedString?,
        val emojiOnlyCount: Int?,
        val groupSenderName: String? = null,
        val groupSenderAvatarUrl: String? = null,
        val groupSenderIsVerified: Boolean = false,
        val replyToSenderName: String? = null
    ) : ChatListItem()
}
