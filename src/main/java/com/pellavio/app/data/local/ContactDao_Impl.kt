/*
 * Runs each ContactDao call as SQL against the contacts table of the RoomDatabase passed to the
 * constructor. The insert, update and delete statements sit in three adapters that init builds
 * once. Each adapter binds a ContactEntity's 18 fields to numbered placeholders in one fixed
 * column order. The query methods prepare a fresh statement on every call and read each row column
 * by column into a ContactEntity. They always close that statement in a finally block. Reads run
 * without a transaction, and every write runs inside one. The flow from getAllContacts runs its
 * query again whenever the contacts table is invalidated.
 */
package com.pellavio.app.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ContactDao for the contacts table. Every call runs against the RoomDatabase passed
 * in here.
 */
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * The only database handle; createFlow, performSuspending and all three adapters reach SQLite
   * through it.
   */
  private val __db: RoomDatabase

  /**
   * This adapter uses INSERT OR REPLACE, so a row with the same userId primary key is dropped and
   * written again in full. The new row keeps nothing of the old one, including customAlias and the
   * image timestamps. A caller that wants those kept must copy them into the entity it passes.
   */
  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>

  /**
   * This adapter rewrites all columns of the row whose userId matches. If no row matches, nothing
   * changes and no error is raised.
   */
  private val __updateAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>

  /**
   * This adapter matches the row by userId alone; every other field of the passed entity is
   * ignored.
   */
  private val __deleteAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>

  /**
   * The adapters are created once per DAO instance and reused by every insertContact,
   * updateContact and delete call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      // The column order here fixes placeholder numbers 1 to 18 used by bind below. A column added
      // to ContactEntity must go into this list, both bind methods and both readers, at matching
      // positions.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contacts` (`userId`,`fakeNumber`,`username`,`publicKey`,`profileImageUrl`,`status`,`isBot`,`customAlias`,`isAnonymous`,`instagramLink`,`tiktokLink`,`youtubeLink`,`userInfo`,`letheId`,`isVerified`,`isBannedByPartner`,`imageCheckedAt`,`imageUpdatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Text columns typed non-null in ContactEntity (userId, fakeNumber, publicKey, status) are
      // bound directly. Each nullable field is tested first and bound as SQL NULL when it is null.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.fakeNumber)
        val _tmpUsername: String? = entity.username
        if (_tmpUsername == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpUsername)
        }
        statement.bindText(4, entity.publicKey)
        val _tmpProfileImageUrl: String? = entity.profileImageUrl
        if (_tmpProfileImageUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProfileImageUrl)
        }
        statement.bindText(6, entity.status)
        // Booleans are stored as INTEGER, with true written as 1 and false as 0. The readers turn
        // any non-zero value back into true.
        val _tmp: Int = if (entity.isBot) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpCustomAlias: String? = entity.customAlias
        if (_tmpCustomAlias == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCustomAlias)
        }
        val _tmp_1: Int = if (entity.isAnonymous) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmpInstagramLink: String? = entity.instagramLink
        if (_tmpInstagramLink == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpInstagramLink)
        }
        val _tmpTiktokLink: String? = entity.tiktokLink
        if (_tmpTiktokLink == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpTiktokLink)
        }
        val _tmpYoutubeLink: String? = entity.youtubeLink
        if (_tmpYoutubeLink == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpYoutubeLink)
        }
        val _tmpUserInfo: String? = entity.userInfo
        if (_tmpUserInfo == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpUserInfo)
        }
        val _tmpLetheId: String? = entity.letheId
        if (_tmpLetheId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpLetheId)
        }
        val _tmp_2: Int = if (entity.isVerified) 1 else 0
        statement.bindLong(15, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isBannedByPartner) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        // The millisecond timestamps are bound unchanged, so the entity's 0 for "never" is stored
        // as 0.
        statement.bindLong(17, entity.imageCheckedAt)
        statement.bindLong(18, entity.imageUpdatedAt)
      }
    }
    // This statement binds the same 18 SET values as the insert and adds a 19th placeholder for
    // the WHERE key.
    this.__updateAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `contacts` SET `userId` = ?,`fakeNumber` = ?,`username` = ?,`publicKey` = ?,`profileImageUrl` = ?,`status` = ?,`isBot` = ?,`customAlias` = ?,`isAnonymous` = ?,`instagramLink` = ?,`tiktokLink` = ?,`youtubeLink` = ?,`userInfo` = ?,`letheId` = ?,`isVerified` = ?,`isBannedByPartner` = ?,`imageCheckedAt` = ?,`imageUpdatedAt` = ? WHERE `userId` = ?"

      // This bind order is the same as in the insert adapter's bind, so placeholders 1 to 18 line
      // up with the SET list.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.fakeNumber)
        val _tmpUsername: String? = entity.username
        if (_tmpUsername == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpUsername)
        }
        statement.bindText(4, entity.publicKey)
        val _tmpProfileImageUrl: String? = entity.profileImageUrl
        if (_tmpProfileImageUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpProfileImageUrl)
        }
        statement.bindText(6, entity.status)
        val _tmp: Int = if (entity.isBot) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpCustomAlias: String? = entity.customAlias
        if (_tmpCustomAlias == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCustomAlias)
        }
        val _tmp_1: Int = if (entity.isAnonymous) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmpInstagramLink: String? = entity.instagramLink
        if (_tmpInstagramLink == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpInstagramLink)
        }
        val _tmpTiktokLink: String? = entity.tiktokLink
        if (_tmpTiktokLink == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpTiktokLink)
        }
        val _tmpYoutubeLink: String? = entity.youtubeLink
        if (_tmpYoutubeLink == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpYoutubeLink)
        }
        val _tmpUserInfo: String? = entity.userInfo
        if (_tmpUserInfo == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpUserInfo)
        }
        val _tmpLetheId: String? = entity.letheId
        if (_tmpLetheId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpLetheId)
        }
        val _tmp_2: Int = if (entity.isVerified) 1 else 0
        statement.bindLong(15, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isBannedByPartner) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        statement.bindLong(17, entity.imageCheckedAt)
        statement.bindLong(18, entity.imageUpdatedAt)
        // The WHERE key is taken from the same entity.userId that is bound to placeholder 1. This
        // call therefore finds the row by the id it writes and cannot move a row to a new id.
        statement.bindText(19, entity.userId)
      }
    }
    // This adapter deletes the row with the given userId; if no row has it, nothing happens.
    this.__deleteAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      protected override fun createQuery(): String =
          "DELETE FROM `contacts` WHERE `userId` = ?"

      // Only the key is bound, since the statement has a single placeholder.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.userId)
      }
    }
  }

  /**
   * createFlow watches the "contacts" table without a transaction. Each insert, update, delete or
   * clear on that table reruns the block below and emits a freshly built list.
   */
  public override fun getAllContacts(): Flow<List<ContactEntity>> {
    val _sql: String = "SELECT * FROM contacts"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try block ensures the finally clause closes the statement even if a column lookup or a
      // read throws.
      try {
        // Column positions are looked up by name once per query run, not once per row, so the
        // order of columns in SELECT * does not matter. If a column is missing,
        // getColumnIndexOrThrow throws rather than reading the wrong column.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFakeNumber: Int = getColumnIndexOrThrow(_stmt, "fakeNumber")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfProfileImageUrl: Int = getColumnIndexOrThrow(_stmt, "profileImageUrl")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsBot: Int = getColumnIndexOrThrow(_stmt, "isBot")
        val _columnIndexOfCustomAlias: Int = getColumnIndexOrThrow(_stmt, "customAlias")
        val _columnIndexOfIsAnonymous: Int = getColumnIndexOrThrow(_stmt, "isAnonymous")
        val _columnIndexOfInstagramLink: Int = getColumnIndexOrThrow(_stmt, "instagramLink")
        val _columnIndexOfTiktokLink: Int = getColumnIndexOrThrow(_stmt, "tiktokLink")
        val _columnIndexOfYoutubeLink: Int = getColumnIndexOrThrow(_stmt, "youtubeLink")
        val _columnIndexOfUserInfo: Int = getColumnIndexOrThrow(_stmt, "userInfo")
        val _columnIndexOfLetheId: Int = getColumnIndexOrThrow(_stmt, "letheId")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfIsBannedByPartner: Int = getColumnIndexOrThrow(_stmt, "isBannedByPartner")
        val _columnIndexOfImageCheckedAt: Int = getColumnIndexOrThrow(_stmt, "imageCheckedAt")
        val _columnIndexOfImageUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "imageUpdatedAt")
        // An empty table yields an empty list, never null.
        val _result: MutableList<ContactEntity> = mutableListOf()
        // step() advances one row and returns true while rows remain, so each iteration builds
        // exactly one entity.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpFakeNumber: String
          _tmpFakeNumber = _stmt.getText(_columnIndexOfFakeNumber)
          // Nullable columns are checked with isNull before getText. Columns typed non-null in the
          // entity are read directly.
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpProfileImageUrl: String?
          if (_stmt.isNull(_columnIndexOfProfileImageUrl)) {
            _tmpProfileImageUrl = null
          } else {
            _tmpProfileImageUrl = _stmt.getText(_columnIndexOfProfileImageUrl)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsBot: Boolean
          val _tmp: Int
          // The INTEGER is read as Long, narrowed to Int and compared with 0. A stored 1 gives
          // true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsBot).toInt()
          _tmpIsBot = _tmp != 0
          val _tmpCustomAlias: String?
          if (_stmt.isNull(_columnIndexOfCustomAlias)) {
            _tmpCustomAlias = null
          } else {
            _tmpCustomAlias = _stmt.getText(_columnIndexOfCustomAlias)
          }
          val _tmpIsAnonymous: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAnonymous).toInt()
          _tmpIsAnonymous = _tmp_1 != 0
          val _tmpInstagramLink: String?
          if (_stmt.isNull(_columnIndexOfInstagramLink)) {
            _tmpInstagramLink = null
          } else {
            _tmpInstagramLink = _stmt.getText(_columnIndexOfInstagramLink)
          }
          val _tmpTiktokLink: String?
          if (_stmt.isNull(_columnIndexOfTiktokLink)) {
            _tmpTiktokLink = null
          } else {
            _tmpTiktokLink = _stmt.getText(_columnIndexOfTiktokLink)
          }
          val _tmpYoutubeLink: String?
          if (_stmt.isNull(_columnIndexOfYoutubeLink)) {
            _tmpYoutubeLink = null
          } else {
            _tmpYoutubeLink = _stmt.getText(_columnIndexOfYoutubeLink)
          }
          val _tmpUserInfo: String?
          if (_stmt.isNull(_columnIndexOfUserInfo)) {
            _tmpUserInfo = null
          } else {
            _tmpUserInfo = _stmt.getText(_columnIndexOfUserInfo)
          }
          val _tmpLetheId: String?
          if (_stmt.isNull(_columnIndexOfLetheId)) {
            _tmpLetheId = null
          } else {
            _tmpLetheId = _stmt.getText(_columnIndexOfLetheId)
          }
          val _tmpIsVerified: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_2 != 0
          val _tmpIsBannedByPartner: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsBannedByPartner).toInt()
          _tmpIsBannedByPartner = _tmp_3 != 0
          val _tmpImageCheckedAt: Long
          // Timestamps are read back as Long with no conversion, so 0 stays 0.
          _tmpImageCheckedAt = _stmt.getLong(_columnIndexOfImageCheckedAt)
          val _tmpImageUpdatedAt: Long
          _tmpImageUpdatedAt = _stmt.getLong(_columnIndexOfImageUpdatedAt)
          // Named arguments tie each read value to its constructor parameter, independent of
          // column position.
          _item = ContactEntity(userId = _tmpUserId, fakeNumber = _tmpFakeNumber, username = _tmpUsername,
              publicKey = _tmpPublicKey, profileImageUrl = _tmpProfileImageUrl, status = _tmpStatus,
              isBot = _tmpIsBot, customAlias = _tmpCustomAlias, isAnonymous = _tmpIsAnonymous,
              instagramLink = _tmpInstagramLink, tiktokLink = _tmpTiktokLink, youtubeLink = _tmpYoutubeLink,
              userInfo = _tmpUserInfo, letheId = _tmpLetheId, isVerified = _tmpIsVerified,
              isBannedByPartner = _tmpIsBannedByPartner, imageCheckedAt = _tmpImageCheckedAt,
              imageUpdatedAt = _tmpImageUpdatedAt)
          _result.add(_item)
        }
        // The finished list becomes the value emitted by the flow.
        _result
      } finally {
        // Closing in finally releases the statement after each emission, whether or not the read
        // succeeded.
        _stmt.close()
      }
    }
  }

  /**
   * The arguments to performSuspending make this a read-only query outside a transaction. It
   * returns once, instead of producing a flow.
   */
  public override suspend fun getContactById(userId: String): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE userId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is the userId in the WHERE clause.
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFakeNumber: Int = getColumnIndexOrThrow(_stmt, "fakeNumber")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfProfileImageUrl: Int = getColumnIndexOrThrow(_stmt, "profileImageUrl")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsBot: Int = getColumnIndexOrThrow(_stmt, "isBot")
        val _columnIndexOfCustomAlias: Int = getColumnIndexOrThrow(_stmt, "customAlias")
        val _columnIndexOfIsAnonymous: Int = getColumnIndexOrThrow(_stmt, "isAnonymous")
        val _columnIndexOfInstagramLink: Int = getColumnIndexOrThrow(_stmt, "instagramLink")
        val _columnIndexOfTiktokLink: Int = getColumnIndexOrThrow(_stmt, "tiktokLink")
        val _columnIndexOfYoutubeLink: Int = getColumnIndexOrThrow(_stmt, "youtubeLink")
        val _columnIndexOfUserInfo: Int = getColumnIndexOrThrow(_stmt, "userInfo")
        val _columnIndexOfLetheId: Int = getColumnIndexOrThrow(_stmt, "letheId")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfIsBannedByPartner: Int = getColumnIndexOrThrow(_stmt, "isBannedByPartner")
        val _columnIndexOfImageCheckedAt: Int = getColumnIndexOrThrow(_stmt, "imageCheckedAt")
        val _columnIndexOfImageUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "imageUpdatedAt")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpFakeNumber: String
          _tmpFakeNumber = _stmt.getText(_columnIndexOfFakeNumber)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpProfileImageUrl: String?
          if (_stmt.isNull(_columnIndexOfProfileImageUrl)) {
            _tmpProfileImageUrl = null
          } else {
            _tmpProfileImageUrl = _stmt.getText(_columnIndexOfProfileImageUrl)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsBot: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBot).toInt()
          _tmpIsBot = _tmp != 0
          val _tmpCustomAlias: String?
          if (_stmt.isNull(_columnIndexOfCustomAlias)) {
            _tmpCustomAlias = null
          } else {
            _tmpCustomAlias = _stmt.getText(_columnIndexOfCustomAlias)
          }
          val _tmpIsAnonymous: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAnonymous).toInt()
          _tmpIsAnonymous = _tmp_1 != 0
          val _tmpInstagramLink: String?
          if (_stmt.isNull(_columnIndexOfInstagramLink)) {
            _tmpInstagramLink = null
          } else {
            _tmpInstagramLink = _stmt.getText(_columnIndexOfInstagramLink)
          }
          val _tmpTiktokLink: String?
          if (_stmt.isNull(_columnIndexOfTiktokLink)) {
            _tmpTiktokLink = null
          } else {
            _tmpTiktokLink = _stmt.getText(_columnIndexOfTiktokLink)
          }
          val _tmpYoutubeLink: String?
          if (_stmt.isNull(_columnIndexOfYoutubeLink)) {
            _tmpYoutubeLink = null
          } else {
            _tmpYoutubeLink = _stmt.getText(_columnIndexOfYoutubeLink)
          }
          val _tmpUserInfo: String?
          if (_stmt.isNull(_columnIndexOfUserInfo)) {
            _tmpUserInfo = null
          } else {
            _tmpUserInfo = _stmt.getText(_columnIndexOfUserInfo)
          }
          val _tmpLetheId: String?
          if (_stmt.isNull(_columnIndexOfLetheId)) {
            _tmpLetheId = null
          } else {
            _tmpLetheId = _stmt.getText(_columnIndexOfLetheId)
          }
          val _tmpIsVerified: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_2 != 0
          val _tmpIsBannedByPartner: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsBannedByPartner).toInt()
          _tmpIsBannedByPartner = _tmp_3 != 0
          val _tmpImageCheckedAt: Long
          _tmpImageCheckedAt = _stmt.getLong(_columnIndexOfImageCheckedAt)
          val _tmpImageUpdatedAt: Long
          _tmpImageUpdatedAt = _stmt.getLong(_columnIndexOfImageUpdatedAt)
          _result = ContactEntity(userId = _tmpUserId, fakeNumber = _tmpFakeNumber, username = _tmpUsername,
              publicKey = _tmpPublicKey, profileImageUrl = _tmpProfileImageUrl, status = _tmpStatus,
              isBot = _tmpIsBot, customAlias = _tmpCustomAlias, isAnonymous = _tmpIsAnonymous,
              instagramLink = _tmpInstagramLink, tiktokLink = _tmpTiktokLink, youtubeLink = _tmpYoutubeLink,
              userInfo = _tmpUserInfo, letheId = _tmpLetheId, isVerified = _tmpIsVerified,
              isBannedByPartner = _tmpIsBannedByPartner, imageCheckedAt = _tmpImageCheckedAt,
              imageUpdatedAt = _tmpImageUpdatedAt)
        } else {
          // With no matching row the result is null, as ContactDao documents.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The insert runs in a write transaction through the REPLACE adapter, so an existing contact
   * with this userId is overwritten whole.
   */
  public override suspend fun insertContact(contact: ContactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfContactEntity.insert(_connection, contact)
  }

  /**
   * handle runs the UPDATE inside a write transaction. The number of rows it changes is discarded,
   * so an unknown userId gives no signal.
   */
  public override suspend fun updateContact(contact: ContactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfContactEntity.handle(_connection, contact)
  }

  /**
   * The delete runs inside a write transaction and removes at most the one row whose key matches.
   */
  public override suspend fun delete(contact: ContactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfContactEntity.handle(_connection, contact)
  }

  /**
   * Only the customAlias column changes; every other column of the row keeps its value.
   * insertContact, by contrast, replaces all columns. An unknown userId changes nothing and raises
   * no error.
   */
  public override suspend fun updateAlias(userId: String, alias: String?) {
    val _sql: String = "UPDATE contacts SET customAlias = ? WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null alias is stored as SQL NULL. It reads back as null, and displayName then falls
        // back to username and then fakeNumber.
        if (alias == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, alias)
        }
        // The placeholders follow the order of the SQL text: the alias comes first in SET and the
        // userId second in WHERE.
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        // One step runs the UPDATE; it returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every contact row is deleted inside a write transaction, and an active getAllContacts flow
   * then emits an empty list.
   */
  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM contacts"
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
   * No type converters are listed because every field is a String, Boolean, Int or Long that the
   * code above binds and reads itself.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
