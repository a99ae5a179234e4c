package com.pellavio.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PollDao {
    /** A poll with the same id is replaced whole, including a stored vote. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPoll(poll: PollEntity)

    @Query("SELECT * FROM polls WHERE id = :pollId LIMIT 1")
    suspend fun getPollById(pollId: String): PollEntity?

    /** Every stored poll (backups). */
    @Query("SELECT * FROM polls")
    suspend fun getAllPolls(): List<PollEntity>

    @Query("UPDATE polls SET userVote = :optionIndex WHERE id = :pollId")
    suspend fun setUserVote(pollId: String, optionIndex: Int)

    /** Removes the polls this user created or received. */
    @Query("DELETE FROM polls WHERE createdBy = :userId OR receiverId = :userId")
    suspend fun clearPollsForUser(userId: String)

    @Query("DELETE FROM polls")
    suspend fun clearAll()
}
