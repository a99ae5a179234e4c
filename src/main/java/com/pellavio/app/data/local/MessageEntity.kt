package com.pellavio.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Locally stored chat message.
 */
@Entity(
    tableName = "messages",
    indices = [
        // Messages of a chat, ordered by time
        Index("chatId", "timestamp"),
        // One row per client message id
        Index("clientMessageId", unique = true)
    ]
)
/**
 * A localId of 0 lets Room assign the next row id on insert, so new messages are built without
 * one. SQLite treats NULLs as distinct in the unique clientMessageId index, so any number of rows
 * without a client id may coexist. A second row with the same non-null id is rejected or handled
 * by the insert's conflict strategy.
 */
data class MessageEntity(
    @PrimaryKey(autoGenerate = true)
    val localId      : Long    = 0L,

    // May be null
    val messageId    : String? = null,

    val chatId       : String,
    val senderId     : String,
    val receiverId   : String,

    // May be null
    val content      : String?,

    val mediaUrl     : String? = null,
    val mediaType    : String  = "text",
    val timestamp    : Long,
    val isRead       : Boolean = false,
    val isSent       : Boolean = false,

    // Reply metadata (null if not a reply)
    val replyToContent      : String? = null,
    val replyToSenderId     : String? = null,
    val replyToMediaType    : String? = null,

    // Client-generated message identity
    val clientMessageId     : String? = null,

    // Cached delivery state
    val deliveryStatus      : Int     = 0,

    // Important message flag
    val isImportant         : Boolean = false,

    // Edit flag
    val isEdited            : Boolean = false,

    // Audio played indicator
    val isAudioPlayed       : Boolean = false,

    // Delivered as notification flag
    val isDeliveredAsNotification: Boolean = false,

    // Reaction emoji
    val reaction            : String? = null,

    // E2E encryption
    val isEncrypted         : Boolean = false,

    // Sender device tracking
    val senderDeviceId      : String?  = null,

    val replyToMessageId    : String? = null,

    // P2P delivery tracking
    val isP2pDelivered      : Boolean = false,

    // Cloud-backup watermark
    val backedUp: Boolean = false,

    // Pin state
    val isPinned: Boolean = false,
    val pinnedAt: Long? = null
)
