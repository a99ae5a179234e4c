package com.pellavio.app.data.local

import androidx.room.Entity

/**
 * Room entity for caching Sender Keys locally.
 * Keyed by (groupId, ownerId).
 */
@Entity(
    tableName = "group_sender_keys",
    primaryKeys = ["groupId", "ownerId"]
)
/**
 * Inserting an existing (groupId, ownerId) pair replaces the whole row, including version and
 * storedAt.
 */
data class GroupSenderKeyEntity(
    val groupId: String,
    val ownerId: String,
    val keyBase64: String,
    val version: Int = 1,
    val storedAt: Long = System.currentTimeMillis()
)
