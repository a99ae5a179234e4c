package com.pellavio.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached poll. Options, results and the per-user votes are kept as the JSON the server sent.
 * userVote is the option index this user chose, -1 while they have not voted.
 */
@Entity(tableName = "polls")
data class PollEntity(
    @PrimaryKey val id: String,
    val question: String,
    val optionsJson: String,
    val resultsJson: String,
    val createdBy: String,
    val receiverId: String,
    val userVote: Int = -1,
    val allowMultipleChoice: Boolean = false,
    val userVotesJson: String = "{}",
    // Local time the row was written
    val timestamp: Long = System.currentTimeMillis(),
)
