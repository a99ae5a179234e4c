/*
 * Reads and writes rows of the group_sender_keys table. Single-row lookups and deletes take a
 * group id and an owner id together, group-wide calls take only the group id, and the remaining
 * calls cover the whole table.
 */
package com.pellavio.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Sender keys of group members, one per (groupId, ownerId). A new key of the same owner replaces
 * the old one.
 */
@Dao
interface GroupSenderKeyDao {
    /**
     * On a key conflict the existing row is dropped and this one written, so saving a key again
     * never throws.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertKey(key: GroupSenderKeyEntity)

    /**
     * Returns null when the group has no key stored for this owner.
     */
    @Query("SELECT * FROM group_sender_keys WHERE groupId = :groupId AND ownerId = :ownerId LIMIT 1")
    suspend fun getKey(groupId: String, ownerId: String): GroupSenderKeyEntity?

    @Query("SELECT * FROM group_sender_keys WHERE groupId = :groupId")
    suspend fun getKeysForGroup(groupId: String): List<GroupSenderKeyEntity>

    @Query("SELECT * FROM group_sender_keys")
    suspend fun getAllKeys(): List<GroupSenderKeyEntity>

    @Query("DELETE FROM group_sender_keys WHERE groupId = :groupId AND ownerId = :ownerId")
    suspend fun deleteKey(groupId: String, ownerId: String)

    /**
     * Removes every member's key of the group at once.
     */
    @Query("DELETE FROM group_sender_keys WHERE groupId = :groupId")
    suspend fun deleteKeysForGroup(groupId: String)

    @Query("DELETE FROM group_sender_keys")
    suspend fun clearAll()
}
