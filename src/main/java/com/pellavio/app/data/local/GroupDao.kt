package com.pellavio.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    /** All groups, re-emitted on every change of the table. */
    @Query("SELECT * FROM chat_groups")
    fun getAllGroups(): Flow<List<GroupEntity>>

    /** Returns null when no group has this id, which callers also use to tell a 1:1 chat. */
    @Query("SELECT * FROM chat_groups WHERE groupId = :groupId LIMIT 1")
    suspend fun getGroupById(groupId: String): GroupEntity?

    /** Inserts or, for a known groupId, replaces the whole row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: GroupEntity)

    @Query("DELETE FROM chat_groups WHERE groupId = :groupId")
    suspend fun deleteGroup(groupId: String)

    @Query("DELETE FROM chat_groups")
    suspend fun clearAll()
}
