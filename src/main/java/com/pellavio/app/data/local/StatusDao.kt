package com.pellavio.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StatusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStatus(status: StatusEntity)

    /** Statuses not yet expired at [now], newest first. */
    @Query("SELECT * FROM statuses WHERE expiresAt > :now ORDER BY createdAt DESC")
    fun getActiveStatuses(now: Long): Flow<List<StatusEntity>>

    @Query("SELECT * FROM statuses ORDER BY createdAt DESC")
    fun getAllStatuses(): Flow<List<StatusEntity>>

    /** Number of statuses of [userId] still active at [now]; 0 means none. */
    @Query("SELECT COUNT(*) FROM statuses WHERE userId = :userId AND expiresAt > :now")
    suspend fun hasActiveStatus(userId: String, now: Long): Int

    @Query("DELETE FROM statuses WHERE statusId = :statusId")
    suspend fun deleteStatus(statusId: String)

    @Query("DELETE FROM statuses WHERE expiresAt <= :now")
    suspend fun deleteExpired(now: Long)

    /** Drops other users' statuses the server no longer lists; the own ones stay. */
    @Query("DELETE FROM statuses WHERE statusId NOT IN (:freshIds) AND userId != :myUserId")
    suspend fun deleteContactStatusesNotIn(freshIds: Set<String>, myUserId: String)

    @Query("DELETE FROM statuses WHERE userId != :myUserId")
    suspend fun deleteAllContactStatuses(myUserId: String)

    @Query("DELETE FROM statuses WHERE userId = :userId")
    suspend fun deleteStatusesForUser(userId: String)

    @Query("DELETE FROM statuses")
    suspend fun clearAll()
}
