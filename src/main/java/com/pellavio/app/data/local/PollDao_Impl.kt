/*
 * Stores and loads PollEntity rows in the polls table for PollDao, converting each field to a text
 * or integer column and back. getPollById and getAllPolls run through performSuspending as
 * read-only work outside a transaction. insertPoll, setUserVote, clearPollsForUser and clearAll
 * run as writes inside one. Every statement a method prepares is closed in a finally block,
 * whatever happens while it steps. Whole rows are written only through the insert adapter built in
 * init, while setUserVote changes the single userVote column of a row that already exists.
 */
package com.pellavio.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements PollDao for the polls table.
 */
public class PollDao_Impl(
  __db: RoomDatabase,
) : PollDao {
  /**
   * All methods get their connection from this database through performSuspending.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfPollEntity: EntityInsertAdapter<PollEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfPollEntity = object : EntityInsertAdapter<PollEntity>() {
      // The order of these ten columns sets bind indices 1 to 10 in bind below, so adding or
      // moving a column means changing both places.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `polls` (`id`,`question`,`optionsJson`,`resultsJson`,`createdBy`,`receiverId`,`userVote`,`allowMultipleChoice`,`userVotesJson`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Every text field of PollEntity is non-null, so each one is bound directly with no NULL
      // branch.
      protected override fun bind(statement: SQLiteStatement, entity: PollEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.question)
        statement.bindText(3, entity.optionsJson)
        statement.bindText(4, entity.resultsJson)
        statement.bindText(5, entity.createdBy)
        statement.bindText(6, entity.receiverId)
        // The Int is widened to Long for SQLite; the "no vote" value -1 is stored as -1.
        statement.bindLong(7, entity.userVote.toLong())
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
        val _tmp: Int = if (entity.allowMultipleChoice) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, entity.userVotesJson)
        statement.bindLong(10, entity.timestamp)
      }
    }
  }

  /**
   * false, true: the insert runs as a write inside a transaction.
   */
  public override suspend fun insertPoll(poll: PollEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPollEntity.insert(_connection, poll)
  }

  public override suspend fun getPollById(pollId: String): PollEntity? {
    // id is the primary key, so LIMIT 1 never drops a second match.
    val _sql: String = "SELECT * FROM polls WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pollId)
        // Indices are looked up by name because the query is SELECT *; a missing column throws
        // here rather than misreading another one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfResultsJson: Int = getColumnIndexOrThrow(_stmt, "resultsJson")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfUserVote: Int = getColumnIndexOrThrow(_stmt, "userVote")
        val _columnIndexOfAllowMultipleChoice: Int = getColumnIndexOrThrow(_stmt, "allowMultipleChoice")
        val _columnIndexOfUserVotesJson: Int = getColumnIndexOrThrow(_stmt, "userVotesJson")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: PollEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpResultsJson: String
          _tmpResultsJson = _stmt.getText(_columnIndexOfResultsJson)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpUserVote: Int
          // Narrowed back to Int; any value written through bind fits, so the vote round-trips
          // exactly.
          _tmpUserVote = _stmt.getLong(_columnIndexOfUserVote).toInt()
          val _tmpAllowMultipleChoice: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllowMultipleChoice).toInt()
          // Any nonzero value reads as true, so 1 gives true and 0 gives false.
          _tmpAllowMultipleChoice = _tmp != 0
          val _tmpUserVotesJson: String
          _tmpUserVotesJson = _stmt.getText(_columnIndexOfUserVotesJson)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _result = PollEntity(id = _tmpId, question = _tmpQuestion, optionsJson = _tmpOptionsJson,
              resultsJson = _tmpResultsJson, createdBy = _tmpCreatedBy, receiverId = _tmpReceiverId,
              userVote = _tmpUserVote, allowMultipleChoice = _tmpAllowMultipleChoice,
              userVotesJson = _tmpUserVotesJson, timestamp = _tmpTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllPolls(): List<PollEntity> {
    val _sql: String = "SELECT * FROM polls"
    // Neither WHERE nor ORDER BY is used, so every row comes back in no guaranteed order, and an
    // empty table gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved once before the loop and reused for each row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfResultsJson: Int = getColumnIndexOrThrow(_stmt, "resultsJson")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfUserVote: Int = getColumnIndexOrThrow(_stmt, "userVote")
        val _columnIndexOfAllowMultipleChoice: Int = getColumnIndexOrThrow(_stmt, "allowMultipleChoice")
        val _columnIndexOfUserVotesJson: Int = getColumnIndexOrThrow(_stmt, "userVotesJson")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<PollEntity> = mutableListOf()
        // Each step() moves to the next row; the loop ends when step() returns false after the
        // last one.
        while (_stmt.step()) {
          val _item: PollEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpResultsJson: String
          _tmpResultsJson = _stmt.getText(_columnIndexOfResultsJson)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpUserVote: Int
          _tmpUserVote = _stmt.getLong(_columnIndexOfUserVote).toInt()
          val _tmpAllowMultipleChoice: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllowMultipleChoice).toInt()
          _tmpAllowMultipleChoice = _tmp != 0
          val _tmpUserVotesJson: String
          _tmpUserVotesJson = _stmt.getText(_columnIndexOfUserVotesJson)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = PollEntity(id = _tmpId, question = _tmpQuestion, optionsJson = _tmpOptionsJson,
              resultsJson = _tmpResultsJson, createdBy = _tmpCreatedBy, receiverId = _tmpReceiverId,
              userVote = _tmpUserVote, allowMultipleChoice = _tmpAllowMultipleChoice,
              userVotesJson = _tmpUserVotesJson, timestamp = _tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setUserVote(pollId: String, optionIndex: Int) {
    val _sql: String = "UPDATE polls SET userVote = ? WHERE id = ?"
    // A write inside a transaction; it touches only the userVote column, so the other fields,
    // userVotesJson included, keep their stored values.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // optionIndex goes to the first "?" (userVote) and pollId to the second (id); swapping
        // them would write the vote to the wrong place. An unknown pollId updates zero rows and
        // raises no error.
        _stmt.bindLong(_argIndex, optionIndex.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, pollId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearPollsForUser(userId: String) {
    val _sql: String = "DELETE FROM polls WHERE createdBy = ? OR receiverId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same userId fills both placeholders, so a poll is deleted when the user created it
        // or received it. A poll the user both created and received is removed once, as a single
        // row.
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM polls"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step() runs the DELETE, which removes every row in the table.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * All columns are stored as text or integers directly, so no type converters are registered.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
