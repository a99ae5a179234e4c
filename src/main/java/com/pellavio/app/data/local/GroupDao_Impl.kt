/*
 * Runs each GroupDao call as SQL against the chat_groups table of the RoomDatabase passed to the
 * constructor. One insert adapter, built once in init, binds a GroupEntity's 9 fields to numbered
 * placeholders; deletes and reads prepare their own statements on every call. Every statement is
 * closed in a finally block. Reads run without a transaction and writes run inside one. The flow
 * from getAllGroups runs its query again whenever the chat_groups table is invalidated.
 */
package com.pellavio.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements GroupDao for the chat_groups table.
 */
public class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  /**
   * The only database handle; createFlow, performSuspending and the insert adapter reach SQLite
   * through it.
   */
  private val __db: RoomDatabase

  /**
   * This adapter uses INSERT OR REPLACE, so a group whose groupId already exists is dropped and
   * rewritten whole, image timestamps included.
   */
  private val __insertAdapterOfGroupEntity: EntityInsertAdapter<GroupEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfGroupEntity = object : EntityInsertAdapter<GroupEntity>() {
      // The column order fixes placeholder numbers 1 to 9 in bind. A column added to GroupEntity
      // must appear here, in bind and in both readers, at matching positions.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chat_groups` (`groupId`,`name`,`createdBy`,`memberCount`,`createdAt`,`groupImageUrl`,`description`,`imageCheckedAt`,`imageUpdatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Non-null text fields are bound directly. createdBy, groupImageUrl and description become
      // SQL NULL when they are null.
      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.name)
        val _tmpCreatedBy: String? = entity.createdBy
        if (_tmpCreatedBy == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCreatedBy)
        }
        // memberCount is an Int, so it is widened to Long for binding. The readers narrow it back
        // with toInt().
        statement.bindLong(4, entity.memberCount.toLong())
        statement.bindLong(5, entity.createdAt)
        val _tmpGroupImageUrl: String? = entity.groupImageUrl
        if (_tmpGroupImageUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGroupImageUrl)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDescription)
        }
        statement.bindLong(8, entity.imageCheckedAt)
        statement.bindLong(9, entity.imageUpdatedAt)
      }
    }
  }

  /**
   * createFlow watches "chat_groups" without a transaction. Every change to the table reruns the
   * block and emits a new list, which is empty when the table is empty.
   */
  public override fun getAllGroups(): Flow<List<GroupEntity>> {
    val _sql: String = "SELECT * FROM chat_groups"
    return createFlow(__db, false, arrayOf("chat_groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are found by name once per run. A missing column throws instead of
        // producing misread rows.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfGroupImageUrl: Int = getColumnIndexOrThrow(_stmt, "groupImageUrl")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfImageCheckedAt: Int = getColumnIndexOrThrow(_stmt, "imageCheckedAt")
        val _columnIndexOfImageUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "imageUpdatedAt")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedBy: String?
          if (_stmt.isNull(_columnIndexOfCreatedBy)) {
            _tmpCreatedBy = null
          } else {
            _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          }
          val _tmpMemberCount: Int
          // The stored INTEGER is read as Long and narrowed to Int, the reverse of the widening
          // done in bind.
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpGroupImageUrl: String?
          if (_stmt.isNull(_columnIndexOfGroupImageUrl)) {
            _tmpGroupImageUrl = null
          } else {
            _tmpGroupImageUrl = _stmt.getText(_columnIndexOfGroupImageUrl)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpImageCheckedAt: Long
          _tmpImageCheckedAt = _stmt.getLong(_columnIndexOfImageCheckedAt)
          val _tmpImageUpdatedAt: Long
          _tmpImageUpdatedAt = _stmt.getLong(_columnIndexOfImageUpdatedAt)
          _item = GroupEntity(groupId = _tmpGroupId, name = _tmpName, createdBy = _tmpCreatedBy,
              memberCount = _tmpMemberCount, createdAt = _tmpCreatedAt, groupImageUrl = _tmpGroupImageUrl,
              description = _tmpDescription, imageCheckedAt = _tmpImageCheckedAt,
              imageUpdatedAt = _tmpImageUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getGroupById(groupId: String): GroupEntity? {
    val _sql: String = "SELECT * FROM chat_groups WHERE groupId = ? LIMIT 1"
    // The arguments to performSuspending make this a read-only query outside a transaction, with
    // the groupId bound as its one placeholder.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfGroupImageUrl: Int = getColumnIndexOrThrow(_stmt, "groupImageUrl")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfImageCheckedAt: Int = getColumnIndexOrThrow(_stmt, "imageCheckedAt")
        val _columnIndexOfImageUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "imageUpdatedAt")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedBy: String?
          if (_stmt.isNull(_columnIndexOfCreatedBy)) {
            _tmpCreatedBy = null
          } else {
            _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          }
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpGroupImageUrl: String?
          if (_stmt.isNull(_columnIndexOfGroupImageUrl)) {
            _tmpGroupImageUrl = null
          } else {
            _tmpGroupImageUrl = _stmt.getText(_columnIndexOfGroupImageUrl)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpImageCheckedAt: Long
          _tmpImageCheckedAt = _stmt.getLong(_columnIndexOfImageCheckedAt)
          val _tmpImageUpdatedAt: Long
          _tmpImageUpdatedAt = _stmt.getLong(_columnIndexOfImageUpdatedAt)
          _result = GroupEntity(groupId = _tmpGroupId, name = _tmpName, createdBy = _tmpCreatedBy,
              memberCount = _tmpMemberCount, createdAt = _tmpCreatedAt, groupImageUrl = _tmpGroupImageUrl,
              description = _tmpDescription, imageCheckedAt = _tmpImageCheckedAt,
              imageUpdatedAt = _tmpImageUpdatedAt)
        } else {
          // When no row matches, the result is null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The write runs in a transaction through the REPLACE adapter.
   */
  public override suspend fun insertGroup(group: GroupEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, group)
  }

  /**
   * The row is deleted by key inside a write transaction. An unknown groupId deletes nothing and
   * raises no error.
   */
  public override suspend fun deleteGroup(groupId: String) {
    val _sql: String = "DELETE FROM chat_groups WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every group row is deleted, and an active getAllGroups flow then emits an empty list.
   */
  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM chat_groups"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are listed because every column is a String, Int or Long that the code
   * above binds and reads itself.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
