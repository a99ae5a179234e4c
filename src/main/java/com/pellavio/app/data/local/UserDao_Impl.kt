/*
 * Implements UserDao on Room's connection API, mapping UserEntity to and from the 22 columns of
 * user_me. Writes go through an insert adapter that binds each field by position. Reads prepare
 * the SELECT, resolve every column index by name and build at most one entity. The delete runs one
 * statement. Each method hands its work to performSuspending, which supplies a connection and
 * marks the call as read-only or as a write inside a transaction. The adapter is built once in the
 * constructor and reused for every insert.
 */
package com.pellavio.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Every call runs against the RoomDatabase passed here; apart from the insert adapter, nothing is
 * kept between calls.
 */
internal class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertUser, so the insert SQL and its binding logic are not
   * recreated per call.
   */
  private val __insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity>

  init {
    // Inside init the bare __db is the constructor parameter, which shadows the field, so the
    // field is reached through this.
    this.__db = __db
    this.__insertAdapterOfUserEntity = object : EntityInsertAdapter<UserEntity>() {
      // The 22 column names, the 22 placeholders and the bind calls below must stay in the same
      // order, so a new UserEntity column means extending all three. OR REPLACE makes a key
      // conflict delete the old row and write the new one instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_me` (`userId`,`fakeNumber`,`name`,`authToken`,`publicKey`,`isAdmin`,`isModerator`,`isCreator`,`styx`,`ageVerified`,`is18Verified`,`privateKey`,`profileImageUrl`,`info`,`links`,`statusPermitted`,`isPhoneVerified`,`letheId`,`instagram`,`tiktok`,`youtube`,`isVerified`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds by 1-based placeholder index, so userId goes to the first ? and isVerified to the
      // 22nd; non-null strings bind directly with bindText.
      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.fakeNumber)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.authToken)
        statement.bindText(5, entity.publicKey)
        // SQLite has no boolean type: true is bound as 1 and false as 0, and the read path turns
        // any nonzero value back into true.
        val _tmp: Int = if (entity.isAdmin) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isModerator) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isCreator) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        // styx is an Int widened to Long for binding; getCurrentUser narrows it back with toInt.
        statement.bindLong(9, entity.styx.toLong())
        val _tmp_3: Int = if (entity.ageVerified) 1 else 0
        statement.bindLong(10, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.is18Verified) 1 else 0
        statement.bindLong(11, _tmp_4.toLong())
        // The nullable field is held in a local so it can be smart-cast after the null check, and
        // a null is written as SQL NULL rather than as text.
        val _tmpPrivateKey: String? = entity.privateKey
        if (_tmpPrivateKey == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPrivateKey)
        }
        val _tmpProfileImageUrl: String? = entity.profileImageUrl
        if (_tmpProfileImageUrl == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpProfileImageUrl)
        }
        val _tmpInfo: String? = entity.info
        if (_tmpInfo == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpInfo)
        }
        val _tmpLinks: String? = entity.links
        if (_tmpLinks == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLinks)
        }
        val _tmpStatusPermitted: String? = entity.statusPermitted
        if (_tmpStatusPermitted == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpStatusPermitted)
        }
        val _tmp_5: Int = if (entity.isPhoneVerified) 1 else 0
        statement.bindLong(17, _tmp_5.toLong())
        val _tmpLetheId: String? = entity.letheId
        if (_tmpLetheId == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLetheId)
        }
        val _tmpInstagram: String? = entity.instagram
        if (_tmpInstagram == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpInstagram)
        }
        val _tmpTiktok: String? = entity.tiktok
        if (_tmpTiktok == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpTiktok)
        }
        val _tmpYoutube: String? = entity.youtube
        if (_tmpYoutube == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpYoutube)
        }
        val _tmp_6: Int = if (entity.isVerified) 1 else 0
        statement.bindLong(22, _tmp_6.toLong())
      }
    }
  }

  /**
   * The false and true arguments mark this as a write run inside a transaction; the adapter
   * prepares its INSERT, binds the user and executes it once.
   */
  public override suspend fun insertUser(user: UserEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfUserEntity.insert(_connection, user)
  }

  /**
   * Returns the first row of user_me as a UserEntity, or null when the table is empty; with
   * several rows and no ORDER BY, SQL does not fix which one comes back.
   */
  public override suspend fun getCurrentUser(): UserEntity? {
    val _sql: String = "SELECT * FROM user_me LIMIT 1"
    // Marked read-only and run without a transaction, since the block only executes one SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name rather than assumed from position, so SELECT *
        // still maps correctly if the column order changes; a missing column throws before any row
        // is read.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFakeNumber: Int = getColumnIndexOrThrow(_stmt, "fakeNumber")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAuthToken: Int = getColumnIndexOrThrow(_stmt, "authToken")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
        val _columnIndexOfIsModerator: Int = getColumnIndexOrThrow(_stmt, "isModerator")
        val _columnIndexOfIsCreator: Int = getColumnIndexOrThrow(_stmt, "isCreator")
        val _columnIndexOfStyx: Int = getColumnIndexOrThrow(_stmt, "styx")
        val _columnIndexOfAgeVerified: Int = getColumnIndexOrThrow(_stmt, "ageVerified")
        val _columnIndexOfIs18Verified: Int = getColumnIndexOrThrow(_stmt, "is18Verified")
        val _columnIndexOfPrivateKey: Int = getColumnIndexOrThrow(_stmt, "privateKey")
        val _columnIndexOfProfileImageUrl: Int = getColumnIndexOrThrow(_stmt, "profileImageUrl")
        val _columnIndexOfInfo: Int = getColumnIndexOrThrow(_stmt, "info")
        val _columnIndexOfLinks: Int = getColumnIndexOrThrow(_stmt, "links")
        val _columnIndexOfStatusPermitted: Int = getColumnIndexOrThrow(_stmt, "statusPermitted")
        val _columnIndexOfIsPhoneVerified: Int = getColumnIndexOrThrow(_stmt, "isPhoneVerified")
        val _columnIndexOfLetheId: Int = getColumnIndexOrThrow(_stmt, "letheId")
        val _columnIndexOfInstagram: Int = getColumnIndexOrThrow(_stmt, "instagram")
        val _columnIndexOfTiktok: Int = getColumnIndexOrThrow(_stmt, "tiktok")
        val _columnIndexOfYoutube: Int = getColumnIndexOrThrow(_stmt, "youtube")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _result: UserEntity?
        if (_stmt.step()) {
          val _tmpUserId: String
          // These five columns are read with getText and no null check, matching the non-null
          // String fields they fill.
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpFakeNumber: String
          _tmpFakeNumber = _stmt.getText(_columnIndexOfFakeNumber)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAuthToken: String
          _tmpAuthToken = _stmt.getText(_columnIndexOfAuthToken)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpIsAdmin: Boolean
          val _tmp: Int
          // Each flag is read as a long, narrowed to Int and compared with zero: 1 gives true, 0
          // gives false, and any other nonzero value such as 2 also gives true.
          _tmp = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
          _tmpIsAdmin = _tmp != 0
          val _tmpIsModerator: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsModerator).toInt()
          _tmpIsModerator = _tmp_1 != 0
          val _tmpIsCreator: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCreator).toInt()
          _tmpIsCreator = _tmp_2 != 0
          val _tmpStyx: Int
          // toInt keeps only the low 32 bits, so a stored value outside Int range would come back
          // changed; values written by insertUser always fit, since they started as Int.
          _tmpStyx = _stmt.getLong(_columnIndexOfStyx).toInt()
          val _tmpAgeVerified: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAgeVerified).toInt()
          _tmpAgeVerified = _tmp_3 != 0
          val _tmpIs18Verified: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIs18Verified).toInt()
          _tmpIs18Verified = _tmp_4 != 0
          val _tmpPrivateKey: String?
          if (_stmt.isNull(_columnIndexOfPrivateKey)) {
            _tmpPrivateKey = null
          } else {
            _tmpPrivateKey = _stmt.getText(_columnIndexOfPrivateKey)
          }
          val _tmpProfileImageUrl: String?
          if (_stmt.isNull(_columnIndexOfProfileImageUrl)) {
            _tmpProfileImageUrl = null
          } else {
            _tmpProfileImageUrl = _stmt.getText(_columnIndexOfProfileImageUrl)
          }
          val _tmpInfo: String?
          if (_stmt.isNull(_columnIndexOfInfo)) {
            _tmpInfo = null
          } else {
            _tmpInfo = _stmt.getText(_columnIndexOfInfo)
          }
          val _tmpLinks: String?
          if (_stmt.isNull(_columnIndexOfLinks)) {
            _tmpLinks = null
          } else {
            _tmpLinks = _stmt.getText(_columnIndexOfLinks)
          }
          val _tmpStatusPermitted: String?
          if (_stmt.isNull(_columnIndexOfStatusPermitted)) {
            _tmpStatusPermitted = null
          } else {
            _tmpStatusPermitted = _stmt.getText(_columnIndexOfStatusPermitted)
          }
          val _tmpIsPhoneVerified: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsPhoneVerified).toInt()
          _tmpIsPhoneVerified = _tmp_5 != 0
          val _tmpLetheId: String?
          if (_stmt.isNull(_columnIndexOfLetheId)) {
            _tmpLetheId = null
          } else {
            _tmpLetheId = _stmt.getText(_columnIndexOfLetheId)
          }
          val _tmpInstagram: String?
          if (_stmt.isNull(_columnIndexOfInstagram)) {
            _tmpInstagram = null
          } else {
            _tmpInstagram = _stmt.getText(_columnIndexOfInstagram)
          }
          val _tmpTiktok: String?
          if (_stmt.isNull(_columnIndexOfTiktok)) {
            _tmpTiktok = null
          } else {
            _tmpTiktok = _stmt.getText(_columnIndexOfTiktok)
          }
          val _tmpYoutube: String?
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _tmpYoutube = null
          } else {
            _tmpYoutube = _stmt.getText(_columnIndexOfYoutube)
          }
          val _tmpIsVerified: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_6 != 0
          // Every value is passed by name, so the order of these arguments need not follow the
          // column order.
          _result = UserEntity(userId = _tmpUserId, fakeNumber = _tmpFakeNumber, name = _tmpName,
              authToken = _tmpAuthToken, publicKey = _tmpPublicKey, isAdmin = _tmpIsAdmin,
              isModerator = _tmpIsModerator, isCreator = _tmpIsCreator, styx = _tmpStyx,
              ageVerified = _tmpAgeVerified, is18Verified = _tmpIs18Verified, privateKey =
              _tmpPrivateKey, profileImageUrl = _tmpProfileImageUrl, info = _tmpInfo, links =
              _tmpLinks, statusPermitted = _tmpStatusPermitted, isPhoneVerified =
              _tmpIsPhoneVerified, letheId = _tmpLetheId, instagram = _tmpInstagram, tiktok =
              _tmpTiktok, youtube = _tmpYoutube, isVerified = _tmpIsVerified)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row of user_me; afterwards getCurrentUser returns null until insertUser runs
   * again.
   */
  public override suspend fun clearUser() {
    val _sql: String = "DELETE FROM user_me"
    // Run as a write inside a transaction, like insertUser.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE returns no rows, so a single step runs it to completion and its result is not
        // needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to a String, Int or Boolean field, so
     * no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
