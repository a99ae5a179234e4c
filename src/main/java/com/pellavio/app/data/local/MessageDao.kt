package com.pellavio.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Messages of all chats. chatId is the partner's user id in a 1:1 chat and the group id in a
 * group. deliveryStatus: 0 = pending, 1 = sent, 2 = delivered, 3 = read.
 */
@Dao
interface MessageDao {
    /**
     * Returns the new localId. A row with the same clientMessageId (or localId) is replaced, so a
     * message echoed back by the server overwrites its local placeholder.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity): Long

    /** Whole chat, oldest first. */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp ASC")
    fun getMessagesForChat(chatId: String): Flow<List<MessageEntity>>

    /**
     * Display window of a chat: the newest [limit] messages at or after [since], oldest first.
     * Older messages are paged in by lowering [since] and raising [limit].
     */
    @Query("SELECT * FROM (SELECT * FROM messages WHERE chatId = :chatId AND timestamp >= :since ORDER BY timestamp DESC LIMIT :limit) ORDER BY timestamp ASC")
    fun getMessagesForChatWindow(chatId: String, since: Long, limit: Int): Flow<List<MessageEntity>>

    /** Newest message of a chat, null for an empty chat. */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT 1")
    fun getLastMessageForChat(chatId: String): Flow<MessageEntity?>

    /** Newest first. */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecentMessagesForChat(chatId: String, limit: Int): List<MessageEntity>

    /** Every stored message, oldest first (backups). */
    @Query("SELECT * FROM messages ORDER BY timestamp ASC")
    suspend fun getAllMessages(): List<MessageEntity>

    /** Chat ids ordered by their newest message, most recent chat first. */
    @Query("SELECT chatId FROM messages GROUP BY chatId ORDER BY MAX(timestamp) DESC LIMIT :limit")
    suspend fun getRecentChatIds(limit: Int): List<String>

    @Query("SELECT * FROM messages WHERE localId = :localId LIMIT 1")
    suspend fun getMessageByLocalId(localId: Long): MessageEntity?

    /** Looks up by server message id. */
    @Query("SELECT * FROM messages WHERE messageId = :messageId LIMIT 1")
    suspend fun getMessageById(messageId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE clientMessageId = :clientMessageId LIMIT 1")
    suspend fun getMessageByClientId(clientMessageId: String): MessageEntity?

    /** Messages in a chat older than [before]; more than 0 means older ones can be shown locally. */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId AND timestamp < :before")
    suspend fun countOlderThan(chatId: String, before: Long): Int

    /** Image and video messages in a chat since [since]. */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId AND timestamp >= :since AND mediaType IN ('image', 'multi_image', 'video', 'circle_video', 'gif')")
    suspend fun countMediaSince(chatId: String, since: Long): Int

    /** Incoming messages of a 1:1 chat not yet marked read (status below 3). */
    @Query("SELECT * FROM messages WHERE chatId = :contactId AND senderId != :myId AND deliveryStatus < 3 ORDER BY timestamp ASC")
    suspend fun getUnreadMessagesFrom(contactId: String, myId: String): List<MessageEntity>

    /** Messages of other members in a group not yet marked read (status below 3). */
    @Query("SELECT * FROM messages WHERE chatId = :groupId AND senderId != :myId AND deliveryStatus < 3 ORDER BY timestamp ASC")
    suspend fun getUnreadGroupMessages(groupId: String, myId: String): List<MessageEntity>

    /** Own text messages and polls that the server has not acknowledged, oldest first. */
    @Query("SELECT * FROM messages WHERE senderId = :myId AND isSent = 0 AND deliveryStatus = 0 AND mediaType IN ('text', 'poll') ORDER BY timestamp ASC")
    suspend fun getPendingOutgoingTextMessages(myId: String): List<MessageEntity>

    /** Text messages not yet in the cloud backup, oldest first. */
    @Query("SELECT * FROM messages WHERE backedUp = 0 AND mediaType = 'text' ORDER BY timestamp ASC")
    suspend fun getUnbackedUpTextMessages(): List<MessageEntity>

    /** Call log entries from others that the user has not seen yet. */
    @Query("SELECT * FROM messages WHERE mediaType = 'call' AND senderId != :myId AND isRead = 0")
    suspend fun getUnconfirmedCallSystemMessages(myId: String): List<MessageEntity>

    @Query("UPDATE messages SET isRead = 1, deliveryStatus = 3 WHERE mediaType = 'call' AND senderId != :myId AND isRead = 0")
    suspend fun markCallSystemMessagesReadAndDelivered(myId: String)

    /** Marks the incoming messages of a 1:1 chat as read. */
    @Query("UPDATE messages SET isRead = 1 WHERE chatId = :chatId AND senderId != :myId AND isRead = 0")
    suspend fun markAllRead(chatId: String, myId: String)

    /** Marks the messages of other members in a group as read. */
    @Query("UPDATE messages SET isRead = 1 WHERE chatId = :groupId AND senderId != :myId AND isRead = 0")
    suspend fun markGroupMessagesRead(groupId: String, myId: String)

    @Query("UPDATE messages SET deliveryStatus = :status WHERE localId = :localId")
    suspend fun updateDeliveryStatus(localId: Long, status: Int)

    /**
     * Applies a receipt from the server. The status only rises, so a "delivered" that arrives
     * after "read" changes nothing.
     */
    @Query("UPDATE messages SET deliveryStatus = :status WHERE messageId = :messageId AND deliveryStatus < :status")
    suspend fun updateDeliveryStatusByMessageId(messageId: String, status: Int)

    /** The server accepted an own message: it gets its server id and counts as sent. */
    @Query("UPDATE messages SET messageId = :messageId, isSent = 1, deliveryStatus = MAX(deliveryStatus, 1) WHERE clientMessageId = :clientMessageId")
    suspend fun markMessageSent(clientMessageId: String, messageId: String)

    /** Notes to self never travel, so they are set to sent and delivered at once. */
    @Query("UPDATE messages SET isSent = 1, deliveryStatus = 2 WHERE clientMessageId = :clientMessageId")
    suspend fun markSelfNoteDelivered(clientMessageId: String)

    @Query("UPDATE messages SET mediaUrl = :mediaUrl WHERE clientMessageId = :clientMessageId")
    suspend fun updateMessageUrl(clientMessageId: String, mediaUrl: String)

    @Query("UPDATE messages SET mediaUrl = :mediaUrl, mediaType = :mediaType WHERE clientMessageId = :clientMessageId")
    suspend fun updateMessageUrlAndMediaType(clientMessageId: String, mediaUrl: String, mediaType: String)

    @Query("UPDATE messages SET mediaUrl = :mediaUrl, content = :content WHERE clientMessageId = :clientMessageId")
    suspend fun updateMessageUrlAndContent(clientMessageId: String, mediaUrl: String, content: String)

    /** Replaces the content of a message and flags it as edited. */
    @Query("UPDATE messages SET content = :content, isEdited = 1 WHERE messageId = :messageId")
    suspend fun editMessageByServerId(messageId: String, content: String)

    /** A null reaction removes it. */
    @Query("UPDATE messages SET reaction = :reaction WHERE localId = :localId")
    suspend fun setReactionByLocalId(localId: Long, reaction: String?)

    @Query("UPDATE messages SET isPinned = :pinned, pinnedAt = :pinnedAt WHERE localId = :localId")
    suspend fun setPinnedByLocalId(localId: Long, pinned: Boolean, pinnedAt: Long?)

    @Query("UPDATE messages SET isImportant = :important WHERE localId = :localId")
    suspend fun setImportant(localId: Long, important: Boolean)

    @Query("UPDATE messages SET isAudioPlayed = 1 WHERE messageId = :messageId")
    suspend fun markAudioPlayedByMessageId(messageId: String)

    /** Marks every message with this audio URL as played. */
    @Query("UPDATE messages SET isAudioPlayed = 1 WHERE mediaUrl = :mediaUrl")
    suspend fun markAudioPlayed(mediaUrl: String)

    @Query("UPDATE messages SET isDeliveredAsNotification = 1 WHERE messageId = :messageId")
    suspend fun markDeliveredAsNotification(messageId: String)

    @Query("UPDATE messages SET backedUp = 1 WHERE messageId = :messageId")
    suspend fun markBackedUp(messageId: String)

    /** Lets the next backfill upload every message again. */
    @Query("UPDATE messages SET backedUp = 0")
    suspend fun resetAllBackedUp()

    @Query("DELETE FROM messages WHERE clientMessageId = :clientMessageId")
    suspend fun deleteMessageByClientId(clientMessageId: String)

    @Query("DELETE FROM messages WHERE localId IN (:localIds)")
    suspend fun deleteMessagesByIds(localIds: List<Long>)

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun clearMessagesForChat(chatId: String)

    @Query("DELETE FROM messages")
    suspend fun clearAll()
}
