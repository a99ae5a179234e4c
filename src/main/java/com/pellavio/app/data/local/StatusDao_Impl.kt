/*
 * Implements StatusDao on top of a Room database, storing StatusEntity rows in the `statuses`
 * table. Inserts go through one prebuilt insert adapter, and deletes through hand-prepared
 * statements; both run as suspending writes inside a transaction. The two list reads are returned
 * as Flows that Room re-runs whenever `statuses` changes. The count query is a one-shot read.
 * Every query takes a connection from the shared `__db`, binds its arguments by 1-based index,
 * steps the statement and closes it in `finally`, so a statement never outlives the call that
 * prepared it.
 */
package com.pellavio.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Maps each StatusDao call to one SQL statement on the `statuses` table. Both fields are assigned
 * once in `init` and never reassigned, so one instance can serve every caller of the DAO.
 */
public class StatusDao_Impl(
  __db: RoomDatabase,
) : StatusDao {
  /**
   * Source of every connection used below, and the database whose table invalidations drive the
   * Flows from the two list queries.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every insertStatus call, so the insert SQL and bind logic are not
   * recreated per row.
   */
  private val __insertAdapterOfStatusEntity: EntityInsertAdapter<StatusEntity>
  init {
    this.__db = __db
    // `INSERT OR REPLACE` means a row that clashes with an existing one on a uniqueness constraint
    // deletes the old row and writes the new one instead of failing. Re-inserting an entity
    // therefore overwrites its stored values.
    this.__insertAdapterOfStatusEntity = object : EntityInsertAdapter<StatusEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `statuses` (`statusId`,`userId`,`userName`,`userImage`,`mediaUrl`,`mediaType`,`durationHours`,`expiresAt`,`createdAt`,`musicUrl`,`musicTitle`,`musicArtist`,`musicDurationSec`,`musicOffsetSec`,`linkUrl`,`linkLabel`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indices follow the column list in the SQL above. For example, `musicUrl` is the 10th
      // column, so it binds at index 10. Adding or reordering a column means changing both the SQL
      // and every index after it. Nullable fields bind an explicit NULL, so a replaced row loses
      // any value the new entity leaves null.
      protected override fun bind(statement: SQLiteStatement, entity: StatusEntity) {
        statement.bindText(1, entity.statusId)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.userName)
        val _tmpUserImage: String? = entity.userImage
        if (_tmpUserImage == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpUserImage)
        }
        statement.bindText(5, entity.mediaUrl)
        statement.bindText(6, entity.mediaType)
        // SQLite stores integers as 64-bit values, so the Int is widened to Long. The read side
        // narrows it back with toInt.
        statement.bindLong(7, entity.durationHours.toLong())
        statement.bindLong(8, entity.expiresAt)
        statement.bindLong(9, entity.createdAt)
        val _tmpMusicUrl: String? = entity.musicUrl
        if (_tmpMusicUrl == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpMusicUrl)
        }
        val _tmpMusicTitle: String? = entity.musicTitle
        if (_tmpMusicTitle == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpMusicTitle)
        }
        val _tmpMusicArtist: String? = entity.musicArtist
        if (_tmpMusicArtist == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMusicArtist)
        }
        val _tmpMusicDurationSec: Int? = entity.musicDurationSec
        if (_tmpMusicDurationSec == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpMusicDurationSec.toLong())
        }
        val _tmpMusicOffsetSec: Float? = entity.musicOffsetSec
        if (_tmpMusicOffsetSec == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpMusicOffsetSec.toDouble())
        }
        val _tmpLinkUrl: String? = entity.linkUrl
        if (_tmpLinkUrl == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLinkUrl)
        }
        val _tmpLinkLabel: String? = entity.linkLabel
        if (_tmpLinkLabel == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpLinkLabel)
        }
      }
    }
  }

  /**
   * The flags request a writable connection and a transaction. The call suspends until the row is
   * written or the insert throws.
   */
  public override suspend fun insertStatus(status: StatusEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfStatusEntity.insert(_connection, status)
  }

  /**
   * Returns rows whose `expiresAt` is strictly greater than `now`, newest `createdAt` first. With
   * now = 1000, a row expiring at 1000 is left out and one expiring at 1001 is included. `now` is
   * bound once per collected Flow, so a row that passes its expiry stays in the list until some
   * write to `statuses` makes the query run again.
   */
  public override fun getActiveStatuses(now: Long): Flow<List<StatusEntity>> {
    val _sql: String = "SELECT * FROM statuses WHERE expiresAt > ? ORDER BY createdAt DESC"
    // createFlow watches the `statuses` table. Any insert or delete there re-runs this block and
    // emits a freshly built list.
    return createFlow(__db, false, arrayOf("statuses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        // Column positions are looked up by name because the query is `SELECT *`. The lookup
        // happens once per run, before any row is read, and throws if a column the entity needs is
        // absent.
        val _columnIndexOfStatusId: Int = getColumnIndexOrThrow(_stmt, "statusId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserImage: Int = getColumnIndexOrThrow(_stmt, "userImage")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfDurationHours: Int = getColumnIndexOrThrow(_stmt, "durationHours")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMusicUrl: Int = getColumnIndexOrThrow(_stmt, "musicUrl")
        val _columnIndexOfMusicTitle: Int = getColumnIndexOrThrow(_stmt, "musicTitle")
        val _columnIndexOfMusicArtist: Int = getColumnIndexOrThrow(_stmt, "musicArtist")
        val _columnIndexOfMusicDurationSec: Int = getColumnIndexOrThrow(_stmt, "musicDurationSec")
        val _columnIndexOfMusicOffsetSec: Int = getColumnIndexOrThrow(_stmt, "musicOffsetSec")
        val _columnIndexOfLinkUrl: Int = getColumnIndexOrThrow(_stmt, "linkUrl")
        val _columnIndexOfLinkLabel: Int = getColumnIndexOrThrow(_stmt, "linkLabel")
        val _result: MutableList<StatusEntity> = mutableListOf()
        // Each step moves to the next row. When no row matches, the loop never runs and an empty
        // list is emitted rather than null.
        while (_stmt.step()) {
          val _item: StatusEntity
          val _tmpStatusId: String
          _tmpStatusId = _stmt.getText(_columnIndexOfStatusId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserImage: String?
          if (_stmt.isNull(_columnIndexOfUserImage)) {
            _tmpUserImage = null
          } else {
            _tmpUserImage = _stmt.getText(_columnIndexOfUserImage)
          }
          val _tmpMediaUrl: String
          _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpDurationHours: Int
          // toInt keeps only the low 32 bits, so a stored value outside Int range would come back
          // altered.
          _tmpDurationHours = _stmt.getLong(_columnIndexOfDurationHours).toInt()
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpMusicUrl: String?
          if (_stmt.isNull(_columnIndexOfMusicUrl)) {
            _tmpMusicUrl = null
          } else {
            _tmpMusicUrl = _stmt.getText(_columnIndexOfMusicUrl)
          }
          val _tmpMusicTitle: String?
          if (_stmt.isNull(_columnIndexOfMusicTitle)) {
            _tmpMusicTitle = null
          } else {
            _tmpMusicTitle = _stmt.getText(_columnIndexOfMusicTitle)
          }
          val _tmpMusicArtist: String?
          if (_stmt.isNull(_columnIndexOfMusicArtist)) {
            _tmpMusicArtist = null
          } else {
            _tmpMusicArtist = _stmt.getText(_columnIndexOfMusicArtist)
          }
          val _tmpMusicDurationSec: Int?
          if (_stmt.isNull(_columnIndexOfMusicDurationSec)) {
            _tmpMusicDurationSec = null
          } else {
            _tmpMusicDurationSec = _stmt.getLong(_columnIndexOfMusicDurationSec).toInt()
          }
          val _tmpMusicOffsetSec: Float?
          if (_stmt.isNull(_columnIndexOfMusicOffsetSec)) {
            _tmpMusicOffsetSec = null
          } else {
            _tmpMusicOffsetSec = _stmt.getDouble(_columnIndexOfMusicOffsetSec).toFloat()
          }
          val _tmpLinkUrl: String?
          if (_stmt.isNull(_columnIndexOfLinkUrl)) {
            _tmpLinkUrl = null
          } else {
            _tmpLinkUrl = _stmt.getText(_columnIndexOfLinkUrl)
          }
          val _tmpLinkLabel: String?
          if (_stmt.isNull(_columnIndexOfLinkLabel)) {
            _tmpLinkLabel = null
          } else {
            _tmpLinkLabel = _stmt.getText(_columnIndexOfLinkLabel)
          }
          // Arguments are positional and must match the parameter order of StatusEntity's
          // constructor. Adding a field means inserting it at the same position here and in the
          // other reader.
          _item = StatusEntity(_tmpStatusId,_tmpUserId,_tmpUserName,_tmpUserImage,_tmpMediaUrl,_tmpMediaType,_tmpDurationHours,_tmpExpiresAt,_tmpCreatedAt,_tmpMusicUrl,_tmpMusicTitle,_tmpMusicArtist,_tmpMusicDurationSec,_tmpMusicOffsetSec,_tmpLinkUrl,_tmpLinkLabel)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in `finally` releases the statement even when a getter throws partway through
        // the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getActiveStatuses but without the expiry filter, so expired rows are included,
   * newest `createdAt` first.
   */
  public override fun getAllStatuses(): Flow<List<StatusEntity>> {
    val _sql: String = "SELECT * FROM statuses ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("statuses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfStatusId: Int = getColumnIndexOrThrow(_stmt, "statusId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserImage: Int = getColumnIndexOrThrow(_stmt, "userImage")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfDurationHours: Int = getColumnIndexOrThrow(_stmt, "durationHours")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMusicUrl: Int = getColumnIndexOrThrow(_stmt, "musicUrl")
        val _columnIndexOfMusicTitle: Int = getColumnIndexOrThrow(_stmt, "musicTitle")
        val _columnIndexOfMusicArtist: Int = getColumnIndexOrThrow(_stmt, "musicArtist")
        val _columnIndexOfMusicDurationSec: Int = getColumnIndexOrThrow(_stmt, "musicDurationSec")
        val _columnIndexOfMusicOffsetSec: Int = getColumnIndexOrThrow(_stmt, "musicOffsetSec")
        val _columnIndexOfLinkUrl: Int = getColumnIndexOrThrow(_stmt, "linkUrl")
        val _columnIndexOfLinkLabel: Int = getColumnIndexOrThrow(_stmt, "linkLabel")
        val _result: MutableList<StatusEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StatusEntity
          val _tmpStatusId: String
          _tmpStatusId = _stmt.getText(_columnIndexOfStatusId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserImage: String?
          if (_stmt.isNull(_columnIndexOfUserImage)) {
            _tmpUserImage = null
          } else {
            _tmpUserImage = _stmt.getText(_columnIndexOfUserImage)
          }
          val _tmpMediaUrl: String
          _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpDurationHours: Int
          _tmpDurationHours = _stmt.getLong(_columnIndexOfDurationHours).toInt()
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpMusicUrl: String?
          if (_stmt.isNull(_columnIndexOfMusicUrl)) {
            _tmpMusicUrl = null
          } else {
            _tmpMusicUrl = _stmt.getText(_columnIndexOfMusicUrl)
          }
          val _tmpMusicTitle: String?
          if (_stmt.isNull(_columnIndexOfMusicTitle)) {
            _tmpMusicTitle = null
          } else {
            _tmpMusicTitle = _stmt.getText(_columnIndexOfMusicTitle)
          }
          val _tmpMusicArtist: String?
          if (_stmt.isNull(_columnIndexOfMusicArtist)) {
            _tmpMusicArtist = null
          } else {
            _tmpMusicArtist = _stmt.getText(_columnIndexOfMusicArtist)
          }
          val _tmpMusicDurationSec: Int?
          if (_stmt.isNull(_columnIndexOfMusicDurationSec)) {
            _tmpMusicDurationSec = null
          } else {
            _tmpMusicDurationSec = _stmt.getLong(_columnIndexOfMusicDurationSec).toInt()
          }
          val _tmpMusicOffsetSec: Float?
          if (_stmt.isNull(_columnIndexOfMusicOffsetSec)) {
            _tmpMusicOffsetSec = null
          } else {
            _tmpMusicOffsetSec = _stmt.getDouble(_columnIndexOfMusicOffsetSec).toFloat()
          }
          val _tmpLinkUrl: String?
          if (_stmt.isNull(_columnIndexOfLinkUrl)) {
            _tmpLinkUrl = null
          } else {
            _tmpLinkUrl = _stmt.getText(_columnIndexOfLinkUrl)
          }
          val _tmpLinkLabel: String?
          if (_stmt.isNull(_columnIndexOfLinkLabel)) {
            _tmpLinkLabel = null
          } else {
            _tmpLinkLabel = _stmt.getText(_columnIndexOfLinkLabel)
          }
          _item = StatusEntity(_tmpStatusId,_tmpUserId,_tmpUserName,_tmpUserImage,_tmpMediaUrl,_tmpMediaType,_tmpDurationHours,_tmpExpiresAt,_tmpCreatedAt,_tmpMusicUrl,_tmpMusicTitle,_tmpMusicArtist,_tmpMusicDurationSec,_tmpMusicOffsetSec,_tmpLinkUrl,_tmpLinkLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of this user's rows with `expiresAt` greater than `now`, not a boolean.
   * Callers must compare it with zero. The flags request a read-only connection and no
   * transaction.
   */
  public override suspend fun hasActiveStatus(userId: String, now: Long): Int = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM statuses WHERE userId = ? AND expiresAt > ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, userId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // Column 0 holds the count. A user with three unexpired rows yields 3. If step finds no
        // row, the else branch below returns 0.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes at most the rows matching this id. An unknown id changes nothing and does not throw.
   */
  public override suspend fun deleteStatus(statusId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM statuses WHERE statusId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, statusId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Uses `<=`, the exact complement of the `>` test in getActiveStatuses and hasActiveStatus. For
   * the same `now`, every row is either counted as active or removed here. With now = 1000, a row
   * expiring at 1000 is deleted.
   */
  public override suspend fun deleteExpired(now: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM statuses WHERE expiresAt <= ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The SQL is built per call because the number of `?` placeholders depends on the set size. For
   * freshIds {a, b}, the text becomes `... NOT IN (?,?) AND userId != ?`, with a bound at 1, b at
   * 2 and myUserId at 3. Rows owned by myUserId are never removed here, whatever their statusId.
   */
  public override suspend fun deleteContactStatusesNotIn(freshIds: Set<String>, myUserId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM statuses WHERE statusId NOT IN (")
    val _inputSize: Int = freshIds.size
    // appendPlaceholders writes one `?` per element. For an empty set it writes none, and myUserId
    // then binds at index 1.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND userId != ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The Set's iteration order decides which id lands on which index. That order does not
      // matter because NOT IN treats the list as unordered.
      for (_item: String in freshIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // The index for myUserId is derived from the set size rather than the loop counter. Both
      // give 1 + size, so the last placeholder always receives myUserId.
      _argIndex = 1 + _inputSize
      _stmt.bindText(_argIndex, myUserId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row not owned by myUserId, leaving only that user's own statuses.
   */
  public override suspend fun deleteAllContactStatuses(myUserId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM statuses WHERE userId != ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, myUserId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all rows of one user, active or expired.
   */
  public override suspend fun deleteStatusesForUser(userId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM statuses WHERE userId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, userId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the whole table. Because it is a write to `statuses`, every collected Flow from this
   * DAO then emits an empty list.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM statuses"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a String, integer or real value, so no type
     * converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
