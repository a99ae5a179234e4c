package com.pellavio.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL"])
public class GroupSenderKeyDao_Impl(
    __db: RoomDatabase,
) : GroupSenderKeyDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfGroupSenderKeyEntity: EntityInsertAdapter<GroupSenderKeyEntity>
    init {
        this.__db = __db
        this.__insertAdapterOfGroupSenderKeyEntity = object : EntityInsertAdapter<GroupSenderKeyEntity>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `group_sender_keys` (`groupId`,`ownerId`,`keyBase64`,`version`,`storedAt`) VALUES (?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: GroupSenderKeyEntity) {
                statement.bindText(1, entity.groupId)
                statement.bindText(2, entity.ownerId)
                statement.bindText(3, entity.keyBase64)
                statement.bindLong(4, entity.version.toLong())
                statement.bindLong(5, entity.storedAt)
            }
        }
    }

    public override suspend fun insertKey(key: GroupSenderKeyEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfGroupSenderKeyEntity.insert(_connection, key)
    }

    public override suspend fun getKey(groupId: String, ownerId: String): GroupSenderKeyEntity? {
        val _sql: String = "SELECT * FROM group_sender_keys WHERE groupId = ? AND ownerId = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, groupId)
                _stmt.bindText(2, ownerId)
                val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
                val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
                val _columnIndexOfKeyBase64: Int = getColumnIndexOrThrow(_stmt, "keyBase64")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfStoredAt: Int = getColumnIndexOrThrow(_stmt, "storedAt")
                val _result: GroupSenderKeyEntity?
                if (_stmt.step()) {
                    val _tmpGroupId: String
                    _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
                    val _tmpOwnerId: String
                    _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
                    val _tmpKeyBase64: String
                    _tmpKeyBase64 = _stmt.getText(_columnIndexOfKeyBase64)
                    val _tmpVersion: Int
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
                    val _tmpStoredAt: Long
                    _tmpStoredAt = _stmt.getLong(_columnIndexOfStoredAt)
                    _result = GroupSenderKeyEntity(_tmpGroupId,_tmpOwnerId,_tmpKeyBase64,_tmpVersion,_tmpStoredAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun getKeysForGroup(groupId: String): List<GroupSenderKeyEntity> {
        val _sql: String = "SELECT * FROM group_sender_keys WHERE groupId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, groupId)
                val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
                val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
                val _columnIndexOfKeyBase64: Int = getColumnIndexOrThrow(_stmt, "keyBase64")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfStoredAt: Int = getColumnIndexOrThrow(_stmt, "storedAt")
                val _result: MutableList<GroupSenderKeyEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: GroupSenderKeyEntity
                    val _tmpGroupId: String
                    _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
                    val _tmpOwnerId: String
                    _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
                    val _tmpKeyBase64: String
                    _tmpKeyBase64 = _stmt.getText(_columnIndexOfKeyBase64)
                    val _tmpVersion: Int
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
                    val _tmpStoredAt: Long
                    _tmpStoredAt = _stmt.getLong(_columnIndexOfStoredAt)
                    _item = GroupSenderKeyEntity(_tmpGroupId,_tmpOwnerId,_tmpKeyBase64,_tmpVersion,_tmpStoredAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun getAllKeys(): List<GroupSenderKeyEntity> {
        val _sql: String = "SELECT * FROM group_sender_keys"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
                val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
                val _columnIndexOfKeyBase64: Int = getColumnIndexOrThrow(_stmt, "keyBase64")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfStoredAt: Int = getColumnIndexOrThrow(_stmt, "storedAt")
                val _result: MutableList<GroupSenderKeyEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: GroupSenderKeyEntity
                    val _tmpGroupId: String
                    _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
                    val _tmpOwnerId: String
                    _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
                    val _tmpKeyBase64: String
                    _tmpKeyBase64 = _stmt.getText(_columnIndexOfKeyBase64)
                    val _tmpVersion: Int
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
                    val _tmpStoredAt: Long
                    _tmpStoredAt = _stmt.getLong(_columnIndexOfStoredAt)
                    _item = GroupSenderKeyEntity(_tmpGroupId,_tmpOwnerId,_tmpKeyBase64,_tmpVersion,_tmpStoredAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun deleteKey(groupId: String, ownerId: String) {
        val _sql: String = "DELETE FROM group_sender_keys WHERE groupId = ? AND ownerId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, groupId)
                _argIndex = 2
                _stmt.bindText(_argIndex, ownerId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun deleteKeysForGroup(groupId: String) {
        val _sql: String = "DELETE FROM group_sender_keys WHERE groupId = ?"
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

    public override suspend fun clearAll() {
        val _sql: String = "DELETE FROM group_sender_keys"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
