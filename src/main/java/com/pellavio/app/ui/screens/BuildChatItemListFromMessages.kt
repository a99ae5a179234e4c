/*
 * Turns stored messages into chat list rows. It drops repeated entries, inserts a date header
 * whenever the local calendar day changes, and formats each message's time. It also precomputes
 * either an emoji count or link-annotated text, and resolves group sender and reply names before
 * returning the rows reversed.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.MessageEntity

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.HashSet

internal fun buildChatItemListFromMessages(messages: List<MessageEntity>, groupSenderLookup: Map<String, GroupSenderDisplay>?, myUserId: String): List<ChatListItem> {
    // Drop duplicates by server id, falling back to the local id when none is set.
    val seenIds = HashSet<String>()
    val deduped = mutableListOf<MessageEntity>()
    for (m in messages) {
        // A blank or missing server id falls back to the local one, e.g. localId 7 gives key
        // "local_7".
        val key = m.messageId?.takeIf { it.isNotBlank() } ?: "local_${m.localId}"
        if (seenIds.add(key)) deduped.add(m)
    }
    val items = mutableListOf<ChatListItem>()
    var lastDate: LocalDate? = null
    for (msg in deduped) {
        val date = Instant.ofEpochMilli(msg.timestamp).atZone(ZoneId.systemDefault()).toLocalDate()
        // A header is added on each change of day, so input sorted by time yields one header per
        // day.
        if (lastDate == null || date != lastDate) {
            items.add(ChatListItem.DateHeader(date.format(CHAT_HEADER_FORMATTER)))
            lastDate = date
        }
        val zoned = Instant.ofEpochMilli(msg.timestamp).atZone(ZoneId.systemDefault())
        val timestamp = zoned.format(CHAT_TIME_FORMATTER)
        val emojiCount = msg.content?.let { getEmojiOnlyCount(it) }
        // Link annotation runs only for non-blank text that got no emoji count.
        val precomputedContent = if (emojiCount == null && msg.content != null && msg.content.isNotBlank()) annotateWithLinks(msg.content) else null
        val isIncoming = msg.senderId != myUserId
        val info = if (groupSenderLookup != null && isIncoming) groupSenderLookup[msg.senderId] else null
        // Reply names resolve only when a group lookup is given: your own id shows "Du", and an
        // unknown sender shows the raw id.
        val replyToName = msg.replyToSenderId?.takeIf { !it.isNullOrBlank() }?.let { replyToId ->
            if (groupSenderLookup == null) null else when {
                replyToId == myUserId -> "Du"
                else -> groupSenderLookup[replyToId]?.name ?: replyToId
            }
        }
        // Sender name and avatar are filled only for incoming group messages, and verification
        // defaults to false.
        items.add(ChatListItem.Message(msg, timestamp, null, precomputedContent, emojiCount, info?.name, info?.avatarUrl, info?.isVerified ?: false, replyToName))
    }
    // Newest first, for a reversed list layout.
    return items.reversed()
}
