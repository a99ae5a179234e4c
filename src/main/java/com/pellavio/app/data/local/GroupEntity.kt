package com.pellavio.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A group chat the account belongs to. Its messages are stored with chatId = groupId.
 */
@Entity(tableName = "chat_groups")
data class GroupEntity(
    @PrimaryKey val groupId: String,
    val name: String,
    // User id of the group's creator
    val createdBy: String? = null,
    val memberCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val groupImageUrl: String? = null,
    val description: String? = null,
    val imageCheckedAt: Long = 0L,
    val imageUpdatedAt: Long = 0L,
)
