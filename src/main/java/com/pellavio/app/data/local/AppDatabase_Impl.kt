/*
 * Builds, checks and serves the SQLite schema behind AppDatabase for one profile file. When Room
 * opens the file it uses the delegate from createOpenDelegate: a new file gets every table from
 * createAllTables, and an existing file is checked table by table in onValidateSchema against the
 * same column, key and index layout. The invalidation tracker and clearAllTables name the same
 * eight tables, and the DAO accessors hand out one lazily built implementation per type. Any
 * schema change must be made in all of these places and in the identity hash together, or opening
 * an existing file fails validation.
 */
package com.pellavio.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

/**
 * Implementation of AppDatabase that Room finds by name (AppDatabase_Impl) when the database is
 * built. It creates the schema of version 1, checks an existing file against it on open, and
 * hands out one DAO instance per type.
 */
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO field is built on the first call of its accessor at the end of the class and then
   * reused. Kotlin's lazy uses synchronized initialization by default, so two threads asking at
   * once still get the same instance for this database object. Every implementation receives this
   * database, so all DAOs share its connections and invalidation tracker.
   */
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _statusDao: Lazy<StatusDao> = lazy {
    StatusDao_Impl(this)
  }

  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _groupSenderKeyDao: Lazy<GroupSenderKeyDao> = lazy {
    GroupSenderKeyDao_Impl(this)
  }

  private val _pollDao: Lazy<PollDao> = lazy {
    PollDao_Impl(this)
  }

  private val _musicMetadataDao: Lazy<MusicMetadataDao> = lazy {
    MusicMetadataDao_Impl(this)
  }

  /**
   * Room asks for this delegate while opening the file and calls its hooks in a fixed order:
   * createAllTables on a fresh file, onPreMigrate and onPostMigrate around migrations,
   * onValidateSchema to compare an existing file, and onOpen once the file is usable.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 1, and the same identity hash string is passed as both the current and
    // the legacy hash. It must also equal the value written into room_master_table below; if these
    // differ, Room treats the stored schema as some other schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "509ae5cf45f24a35c992f54578b360c4",
        "509ae5cf45f24a35c992f54578b360c4") {
      // Runs only on a file that has no schema yet. IF NOT EXISTS leaves any table already present
      // untouched, so a stale table of the same name keeps its old columns and is only caught
      // later by onValidateSchema.
      public override fun createAllTables(connection: SQLiteConnection) {
        // One row per userId, which is the only primary key column. Flag columns such as isAdmin
        // and styx are INTEGER NOT NULL, while privateKey, letheId and the social handles may be
        // NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_me` (`userId` TEXT NOT NULL, `fakeNumber` TEXT NOT NULL, `name` TEXT NOT NULL, `authToken` TEXT NOT NULL, `publicKey` TEXT NOT NULL, `isAdmin` INTEGER NOT NULL, `isModerator` INTEGER NOT NULL, `isCreator` INTEGER NOT NULL, `styx` INTEGER NOT NULL, `ageVerified` INTEGER NOT NULL, `is18Verified` INTEGER NOT NULL, `privateKey` TEXT, `profileImageUrl` TEXT, `info` TEXT, `links` TEXT, `statusPermitted` TEXT, `isPhoneVerified` INTEGER NOT NULL, `letheId` TEXT, `instagram` TEXT, `tiktok` TEXT, `youtube` TEXT, `isVerified` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        // The contacts key is userId alone, so storing a second row with an existing userId
        // collides with the first. imageCheckedAt and imageUpdatedAt are NOT NULL integers, so
        // every contact row needs a value for both.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`userId` TEXT NOT NULL, `fakeNumber` TEXT NOT NULL, `username` TEXT, `publicKey` TEXT NOT NULL, `profileImageUrl` TEXT, `status` TEXT NOT NULL, `isBot` INTEGER NOT NULL, `customAlias` TEXT, `isAnonymous` INTEGER NOT NULL, `instagramLink` TEXT, `tiktokLink` TEXT, `youtubeLink` TEXT, `userInfo` TEXT, `letheId` TEXT, `isVerified` INTEGER NOT NULL, `isBannedByPartner` INTEGER NOT NULL, `imageCheckedAt` INTEGER NOT NULL, `imageUpdatedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        // localId is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it on insert and never
        // reuses a value, even after the row with the highest id is deleted. messageId and
        // clientMessageId are nullable; chatId, senderId and receiverId are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageId` TEXT, `chatId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `receiverId` TEXT NOT NULL, `content` TEXT, `mediaUrl` TEXT, `mediaType` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `isSent` INTEGER NOT NULL, `replyToContent` TEXT, `replyToSenderId` TEXT, `replyToMediaType` TEXT, `clientMessageId` TEXT, `deliveryStatus` INTEGER NOT NULL, `isImportant` INTEGER NOT NULL, `isEdited` INTEGER NOT NULL, `isAudioPlayed` INTEGER NOT NULL, `isDeliveredAsNotification` INTEGER NOT NULL, `reaction` TEXT, `isEncrypted` INTEGER NOT NULL, `senderDeviceId` TEXT, `replyToMessageId` TEXT, `isP2pDelivered` INTEGER NOT NULL, `backedUp` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, `pinnedAt` INTEGER)")
        // The composite index on chatId then timestamp serves lookups for one chat ordered or
        // ranged by time; its column order matters, because a filter on timestamp alone cannot use
        // it as a prefix.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId_timestamp` ON `messages` (`chatId`, `timestamp`)")
        // Unique on clientMessageId: a second insert with the same non-null value fails or
        // replaces, depending on the DAO's conflict strategy. SQLite treats NULLs as distinct in
        // unique indexes, so any number of rows may have a NULL clientMessageId.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_clientMessageId` ON `messages` (`clientMessageId`)")
        // statusId is the key. expiresAt and createdAt are required integers; all music and link
        // columns are nullable, with musicOffsetSec the only REAL column in the schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `statuses` (`statusId` TEXT NOT NULL, `userId` TEXT NOT NULL, `userName` TEXT NOT NULL, `userImage` TEXT, `mediaUrl` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `durationHours` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `musicUrl` TEXT, `musicTitle` TEXT, `musicArtist` TEXT, `musicDurationSec` INTEGER, `musicOffsetSec` REAL, `linkUrl` TEXT, `linkLabel` TEXT, PRIMARY KEY(`statusId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_groups` (`groupId` TEXT NOT NULL, `name` TEXT NOT NULL, `createdBy` TEXT, `memberCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `groupImageUrl` TEXT, `description` TEXT, `imageCheckedAt` INTEGER NOT NULL, `imageUpdatedAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        // The primary key is the pair (groupId, ownerId), so each group holds at most one stored
        // key per owner. A new key for the same pair needs a replacing write, and version plus
        // storedAt are kept beside the Base64 text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_sender_keys` (`groupId` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `keyBase64` TEXT NOT NULL, `version` INTEGER NOT NULL, `storedAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `ownerId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `polls` (`id` TEXT NOT NULL, `question` TEXT NOT NULL, `optionsJson` TEXT NOT NULL, `resultsJson` TEXT NOT NULL, `createdBy` TEXT NOT NULL, `receiverId` TEXT NOT NULL, `userVote` INTEGER NOT NULL, `allowMultipleChoice` INTEGER NOT NULL, `userVotesJson` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Cache rows are keyed by url, so one URL has at most one cached row; durationMs and
        // cachedAt are required integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `music_metadata_cache` (`url` TEXT NOT NULL, `title` TEXT, `artist` TEXT, `coverPath` TEXT, `durationMs` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`url`))")
        // Room's bookkeeping table that records which schema the file was created with; it is not
        // an entity and has no DAO.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, so rerunning this leaves a single
        // stored hash. The value must equal the hash passed to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '509ae5cf45f24a35c992f54578b360c4')")
      }

      // Drops the eight entity tables but not room_master_table. No table declares a foreign key,
      // so the order of the drops does not matter; IF EXISTS lets this run on a partly built file
      // without error.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `user_me`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `statuses`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `group_sender_keys`")
        connection.execSQL("DROP TABLE IF EXISTS `polls`")
        connection.execSQL("DROP TABLE IF EXISTS `music_metadata_cache`")
      }

      // Nothing runs after the tables are first created; all setup lives in createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Hooks the invalidation tracker into each opened connection, so writes through it reach
      // observers of the eight tracked tables. Skipping this would leave observable queries stale.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears sync triggers of full-text tables before a migration runs. No table in this schema
      // is a full-text table, and the shadow table map below is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work runs after a migration; with version 1 and no migrations listed, nothing here is
      // expected to run.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order: user_me, contacts, messages, statuses, chat_groups,
      // group_sender_keys, polls, music_metadata_cache. For each it builds the expected TableInfo,
      // reads the actual one from the file, and returns a failed result at the first mismatch, so
      // later tables go unchecked once one fails.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsUserMe: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type affinity, not-null flag, position in the primary key
        // (0 when not part of it), default value and origin. Here userId is TEXT, NOT NULL, first
        // and only key column, with no default; these must match createAllTables exactly.
        _columnsUserMe.put("userId", TableInfo.Column("userId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("fakeNumber", TableInfo.Column("fakeNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("name", TableInfo.Column("name", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("authToken", TableInfo.Column("authToken", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("publicKey", TableInfo.Column("publicKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("isAdmin", TableInfo.Column("isAdmin", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("isModerator", TableInfo.Column("isModerator", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("isCreator", TableInfo.Column("isCreator", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("styx", TableInfo.Column("styx", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("ageVerified", TableInfo.Column("ageVerified", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("is18Verified", TableInfo.Column("is18Verified", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // A not-null flag of false must pair with a column declared without NOT NULL in
        // createAllTables; flipping either side alone makes equality fail on every existing file.
        _columnsUserMe.put("privateKey", TableInfo.Column("privateKey", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("profileImageUrl", TableInfo.Column("profileImageUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("info", TableInfo.Column("info", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("links", TableInfo.Column("links", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("statusPermitted", TableInfo.Column("statusPermitted", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("isPhoneVerified", TableInfo.Column("isPhoneVerified", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("letheId", TableInfo.Column("letheId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("instagram", TableInfo.Column("instagram", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("tiktok", TableInfo.Column("tiktok", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("youtube", TableInfo.Column("youtube", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserMe.put("isVerified", TableInfo.Column("isVerified", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets state that user_me has no foreign keys and no indexes; adding an index to
        // createAllTables without adding it here would fail validation.
        val _foreignKeysUserMe: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserMe: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserMe: TableInfo = TableInfo("user_me", _columnsUserMe, _foreignKeysUserMe,
            _indicesUserMe)
        // Reads the table's current columns, keys and indexes from the open connection; a missing
        // table yields an empty description, which then fails the comparison below.
        val _existingUserMe: TableInfo = read(connection, "user_me")
        // Equality covers table name, columns, foreign keys and indexes. For example, a file whose
        // user_me lacks the isVerified column reads back without it and fails here.
        if (!_infoUserMe.equals(_existingUserMe)) {
          // The failure text names the table and entity, then dumps the expected and found
          // descriptions. trimMargin strips everything up to the leading bar on each line, so the
          // result reads as a header line, an Expected block and a Found block.
          return RoomOpenDelegate.ValidationResult(false, """user_me(com.pellavio.app.data.local.UserEntity).
              | Expected:
              |""".trimMargin() + _infoUserMe + """
              |
              | Found:
              |""".trimMargin() + _existingUserMe)
        }

        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContacts.put("userId", TableInfo.Column("userId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("fakeNumber", TableInfo.Column("fakeNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("username", TableInfo.Column("username", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("publicKey", TableInfo.Column("publicKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("profileImageUrl", TableInfo.Column("profileImageUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("status", TableInfo.Column("status", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isBot", TableInfo.Column("isBot", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("customAlias", TableInfo.Column("customAlias", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isAnonymous", TableInfo.Column("isAnonymous", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("instagramLink", TableInfo.Column("instagramLink", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("tiktokLink", TableInfo.Column("tiktokLink", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("youtubeLink", TableInfo.Column("youtubeLink", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("userInfo", TableInfo.Column("userInfo", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("letheId", TableInfo.Column("letheId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isVerified", TableInfo.Column("isVerified", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isBannedByPartner", TableInfo.Column("isBannedByPartner", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("imageCheckedAt", TableInfo.Column("imageCheckedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("imageUpdatedAt", TableInfo.Column("imageUpdatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """contacts(com.pellavio.app.data.local.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }

        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // localId is the only key column of messages, so its key position is 1, and it is NOT NULL
        // even though SQLite fills it in on insert.
        _columnsMessages.put("localId", TableInfo.Column("localId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("messageId", TableInfo.Column("messageId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("receiverId", TableInfo.Column("receiverId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mediaUrl", TableInfo.Column("mediaUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isSent", TableInfo.Column("isSent", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToContent", TableInfo.Column("replyToContent", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToSenderId", TableInfo.Column("replyToSenderId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToMediaType", TableInfo.Column("replyToMediaType", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("clientMessageId", TableInfo.Column("clientMessageId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deliveryStatus", TableInfo.Column("deliveryStatus", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isImportant", TableInfo.Column("isImportant", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isEdited", TableInfo.Column("isEdited", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isAudioPlayed", TableInfo.Column("isAudioPlayed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isDeliveredAsNotification", TableInfo.Column("isDeliveredAsNotification", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("reaction", TableInfo.Column("reaction", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isEncrypted", TableInfo.Column("isEncrypted", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderDeviceId", TableInfo.Column("senderDeviceId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToMessageId", TableInfo.Column("replyToMessageId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isP2pDelivered", TableInfo.Column("isP2pDelivered", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("backedUp", TableInfo.Column("backedUp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isPinned", TableInfo.Column("isPinned", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("pinnedAt", TableInfo.Column("pinnedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both index entries must match createAllTables by name, uniqueness, column list and sort
        // order; here each column is ASC. For instance, renaming index_messages_chatId_timestamp
        // only in the CREATE statement would fail validation for every existing file.
        _indicesMessages.add(TableInfo.Index("index_messages_chatId_timestamp", false, listOf("chatId", "timestamp"),
            listOf("ASC", "ASC")))
        // The true flag marks the index as unique, matching CREATE UNIQUE INDEX; a plain index of
        // the same name and column would not compare equal.
        _indicesMessages.add(TableInfo.Index("index_messages_clientMessageId", true, listOf("clientMessageId"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """messages(com.pellavio.app.data.local.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }

        val _columnsStatuses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStatuses.put("statusId", TableInfo.Column("statusId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("userId", TableInfo.Column("userId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("userName", TableInfo.Column("userName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("userImage", TableInfo.Column("userImage", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("mediaUrl", TableInfo.Column("mediaUrl", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("durationHours", TableInfo.Column("durationHours", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("musicUrl", TableInfo.Column("musicUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("musicTitle", TableInfo.Column("musicTitle", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("musicArtist", TableInfo.Column("musicArtist", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("musicDurationSec", TableInfo.Column("musicDurationSec", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // REAL affinity here must match the REAL column in the statuses CREATE statement; a
        // mismatch in affinity alone is enough to fail the check.
        _columnsStatuses.put("musicOffsetSec", TableInfo.Column("musicOffsetSec", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("linkUrl", TableInfo.Column("linkUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("linkLabel", TableInfo.Column("linkLabel", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStatuses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStatuses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStatuses: TableInfo = TableInfo("statuses", _columnsStatuses, _foreignKeysStatuses,
            _indicesStatuses)
        val _existingStatuses: TableInfo = read(connection, "statuses")
        if (!_infoStatuses.equals(_existingStatuses)) {
          return RoomOpenDelegate.ValidationResult(false, """statuses(com.pellavio.app.data.local.StatusEntity).
              | Expected:
              |""".trimMargin() + _infoStatuses + """
              |
              | Found:
              |""".trimMargin() + _existingStatuses)
        }

        val _columnsChatGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatGroups.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("name", TableInfo.Column("name", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("createdBy", TableInfo.Column("createdBy", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("memberCount", TableInfo.Column("memberCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("groupImageUrl", TableInfo.Column("groupImageUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("description", TableInfo.Column("description", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("imageCheckedAt", TableInfo.Column("imageCheckedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("imageUpdatedAt", TableInfo.Column("imageUpdatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatGroups: TableInfo = TableInfo("chat_groups", _columnsChatGroups, _foreignKeysChatGroups,
            _indicesChatGroups)
        val _existingChatGroups: TableInfo = read(connection, "chat_groups")
        if (!_infoChatGroups.equals(_existingChatGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_groups(com.pellavio.app.data.local.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoChatGroups + """
              |
              | Found:
              |""".trimMargin() + _existingChatGroups)
        }

        val _columnsGroupSenderKeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // group_sender_keys is the only table with a two-column key: groupId takes position 1 and
        // ownerId position 2, matching PRIMARY KEY(groupId, ownerId). Swapping the positions would
        // describe a different key and fail validation.
        _columnsGroupSenderKeys.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("keyBase64", TableInfo.Column("keyBase64", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("version", TableInfo.Column("version", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("storedAt", TableInfo.Column("storedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupSenderKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupSenderKeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupSenderKeys: TableInfo = TableInfo("group_sender_keys", _columnsGroupSenderKeys, _foreignKeysGroupSenderKeys,
            _indicesGroupSenderKeys)
        val _existingGroupSenderKeys: TableInfo = read(connection, "group_sender_keys")
        if (!_infoGroupSenderKeys.equals(_existingGroupSenderKeys)) {
          return RoomOpenDelegate.ValidationResult(false, """group_sender_keys(com.pellavio.app.data.local.GroupSenderKeyEntity).
              | Expected:
              |""".trimMargin() + _infoGroupSenderKeys + """
              |
              | Found:
              |""".trimMargin() + _existingGroupSenderKeys)
        }

        val _columnsPolls: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The polls key column is id at position 1. Options, results and the user's votes are NOT
        // NULL TEXT columns whose names mark them as JSON; nothing in this class parses them.
        _columnsPolls.put("id", TableInfo.Column("id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("question", TableInfo.Column("question", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("optionsJson", TableInfo.Column("optionsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("resultsJson", TableInfo.Column("resultsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("createdBy", TableInfo.Column("createdBy", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("receiverId", TableInfo.Column("receiverId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("userVote", TableInfo.Column("userVote", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("allowMultipleChoice", TableInfo.Column("allowMultipleChoice", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("userVotesJson", TableInfo.Column("userVotesJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPolls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPolls: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPolls: TableInfo = TableInfo("polls", _columnsPolls, _foreignKeysPolls,
            _indicesPolls)
        val _existingPolls: TableInfo = read(connection, "polls")
        if (!_infoPolls.equals(_existingPolls)) {
          return RoomOpenDelegate.ValidationResult(false, """polls(com.pellavio.app.data.local.PollEntity).
              | Expected:
              |""".trimMargin() + _infoPolls + """
              |
              | Found:
              |""".trimMargin() + _existingPolls)
        }

        val _columnsMusicMetadataCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMusicMetadataCache.put("url", TableInfo.Column("url", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMusicMetadataCache.put("title", TableInfo.Column("title", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMusicMetadataCache.put("artist", TableInfo.Column("artist", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMusicMetadataCache.put("coverPath", TableInfo.Column("coverPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMusicMetadataCache.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMusicMetadataCache.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMusicMetadataCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMusicMetadataCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMusicMetadataCache: TableInfo = TableInfo("music_metadata_cache", _columnsMusicMetadataCache, _foreignKeysMusicMetadataCache,
            _indicesMusicMetadataCache)
        val _existingMusicMetadataCache: TableInfo = read(connection, "music_metadata_cache")
        if (!_infoMusicMetadataCache.equals(_existingMusicMetadataCache)) {
          return RoomOpenDelegate.ValidationResult(false, """music_metadata_cache(com.pellavio.app.data.local.MusicMetadataEntity).
              | Expected:
              |""".trimMargin() + _infoMusicMetadataCache + """
              |
              | Found:
              |""".trimMargin() + _existingMusicMetadataCache)
        }
        // Reached only when all eight tables matched; a success result carries no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Registers the eight entity tables so writes to any of them notify observers of queries on
   * them. The shadow table and view maps are empty because no full-text tables or views exist; a
   * new table left out here would never trigger observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_me", "contacts", "messages", "statuses", "chat_groups", "group_sender_keys", "polls", "music_metadata_cache")
  }

  /**
   * Deletes the rows of all eight tables while keeping the tables themselves. The false argument
   * says no table has foreign keys, which matches the empty foreign key sets in onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "user_me", "contacts", "messages", "statuses", "chat_groups", "group_sender_keys", "polls", "music_metadata_cache")
  }

  /**
   * Maps every DAO interface to the converters its implementation needs, so Room can check that
   * each required converter is available when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StatusDao::class, StatusDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupSenderKeyDao::class, GroupSenderKeyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PollDao::class, PollDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MusicMetadataDao::class, MusicMetadataDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are required, which fits a schema still at version 1.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list: there are no automatic migrations between schema versions to apply.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the shared lazy instance, so repeated calls on one database object give
   * the same DAO.
   */
  public override fun userDao(): UserDao = _userDao.value

  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun statusDao(): StatusDao = _statusDao.value

  public override fun groupDao(): GroupDao = _groupDao.value

  public override fun groupSenderKeyDao(): GroupSenderKeyDao = _groupSenderKeyDao.value

  public override fun pollDao(): PollDao = _pollDao.value

  public override fun musicMetadataDao(): MusicMetadataDao = _musicMetadataDao.value
}
