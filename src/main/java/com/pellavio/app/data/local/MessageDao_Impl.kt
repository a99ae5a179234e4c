/*
 * Maps MessageEntity objects to and from rows of the messages table through prepared SQLite
 * statements, implementing MessageDao's reads, updates and deletes. A single insert adapter, built
 * once in init, binds 28 columns by position. Each read prepares its SQL, binds arguments left to
 * right, resolves column positions by name, walks the rows with step() and rebuilds entities field
 * by field. Booleans travel as 0/1 integers, and nullable columns are tested with isNull before
 * reading. Several writes, such as markMessageSent, markBackedUp and
 * markCallSystemMessagesReadAndDelivered, change exactly the flags that the pending, unbacked and
 * unconfirmed queries filter on.
 */
package com.pellavio.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements MessageDao for the messages table. Reads run read-only outside a transaction, writes
 * inside one; the Flow queries re-run whenever the messages table changes.
 */
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Database handle passed to every performSuspending and createFlow call. Read-only versus
   * transactional execution is chosen at each method's call site, not here.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertMessage. It holds both the INSERT text and the
   * positional binding of all 28 columns, so a column added to MessageEntity has to be added to
   * both halves to be stored.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  /**
   * Stores the constructor argument in the backing field first; the adapter built next needs only
   * its SQL and bind logic, not the database.
   */
  init {
    this.__db = __db
    // Anonymous adapter subclass. Room asks createQuery for the SQL and calls bind once for each
    // entity handed to insertAndReturnId.
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // OR REPLACE means a row that collides on a unique or primary key is deleted and the new row
      // inserted in its place, rather than the insert failing. nullif(?, 0) turns a localId of 0
      // into NULL, leaving the key to the database. For example, an entity built with localId = 0
      // gets a fresh key, while one read back with localId = 42 overwrites row 42 with all of its
      // current fields.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `messages` (`localId`,`messageId`,`chatId`,`senderId`,`receiverId`,`content`,`mediaUrl`,`mediaType`,`timestamp`,`isRead`,`isSent`,`replyToContent`,`replyToSenderId`,`replyToMediaType`,`clientMessageId`,`deliveryStatus`,`isImportant`,`isEdited`,`isAudioPlayed`,`isDeliveredAsNotification`,`reaction`,`isEncrypted`,`senderDeviceId`,`replyToMessageId`,`isP2pDelivered`,`backedUp`,`isPinned`,`pinnedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indices 1 to 28 follow the column list in createQuery exactly. If the two are
      // reordered apart, values land in the wrong columns, and no error is raised wherever the
      // types happen to agree.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        // Bound even when it is 0; the nullif in the SQL, not this code, decides whether a new key
        // is generated.
        statement.bindLong(1, entity.localId)
        // Nullable text uses two branches: bindNull for null, bindText otherwise. A null property
        // is therefore stored as SQL NULL, and the isNull checks in the query methods turn it back
        // into null.
        val _tmpMessageId: String? = entity.messageId
        if (_tmpMessageId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpMessageId)
        }
        // chatId, senderId and receiverId are non-null properties and are bound directly. Later
        // queries filter on chatId and senderId, so these values decide which lists a row appears
        // in.
        statement.bindText(3, entity.chatId)
        statement.bindText(4, entity.senderId)
        statement.bindText(5, entity.receiverId)
        val _tmpContent: String? = entity.content
        if (_tmpContent == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpContent)
        }
        val _tmpMediaUrl: String? = entity.mediaUrl
        if (_tmpMediaUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpMediaUrl)
        }
        // mediaType is non-null. Its stored string is what countMediaSince,
        // getPendingOutgoingTextMessages, getUnbackedUpTextMessages and the call queries compare
        // against literals such as 'text', 'poll' and 'call'.
        statement.bindText(8, entity.mediaType)
        // timestamp is the sort key for every ordered query in this class and the value compared
        // against since and before.
        statement.bindLong(9, entity.timestamp)
        // Booleans are stored as 1 or 0. The readers below treat any nonzero value as true.
        val _tmp: Int = if (entity.isRead) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSent) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        // The three reply fields are independent nullable columns. Each is bound on its own, so
        // any subset may be NULL.
        val _tmpReplyToContent: String? = entity.replyToContent
        if (_tmpReplyToContent == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpReplyToContent)
        }
        val _tmpReplyToSenderId: String? = entity.replyToSenderId
        if (_tmpReplyToSenderId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpReplyToSenderId)
        }
        val _tmpReplyToMediaType: String? = entity.replyToMediaType
        if (_tmpReplyToMediaType == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpReplyToMediaType)
        }
        // clientMessageId may be NULL here. markMessageSent, markSelfNoteDelivered, the
        // updateMessageUrl methods and deleteMessageByClientId all match on it, so a row stored
        // without one is unreachable through those methods.
        val _tmpClientMessageId: String? = entity.clientMessageId
        if (_tmpClientMessageId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpClientMessageId)
        }
        // deliveryStatus is an Int widened to Long. updateDeliveryStatusByMessageId and
        // markMessageSent compare and raise it numerically, so the order of its values matters to
        // them.
        statement.bindLong(16, entity.deliveryStatus.toLong())
        val _tmp_2: Int = if (entity.isImportant) 1 else 0
        statement.bindLong(17, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isEdited) 1 else 0
        statement.bindLong(18, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isAudioPlayed) 1 else 0
        statement.bindLong(19, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isDeliveredAsNotification) 1 else 0
        statement.bindLong(20, _tmp_5.toLong())
        // reaction is nullable; setReactionByLocalId later writes or clears this same column.
        val _tmpReaction: String? = entity.reaction
        if (_tmpReaction == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpReaction)
        }
        val _tmp_6: Int = if (entity.isEncrypted) 1 else 0
        statement.bindLong(22, _tmp_6.toLong())
        // senderDeviceId and replyToMessageId below follow the same null-or-text pattern as the
        // other optional strings.
        val _tmpSenderDeviceId: String? = entity.senderDeviceId
        if (_tmpSenderDeviceId == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpSenderDeviceId)
        }
        val _tmpReplyToMessageId: String? = entity.replyToMessageId
        if (_tmpReplyToMessageId == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpReplyToMessageId)
        }
        val _tmp_7: Int = if (entity.isP2pDelivered) 1 else 0
        statement.bindLong(25, _tmp_7.toLong())
        // backedUp uses the same 0/1 encoding as the other flags. getUnbackedUpTextMessages
        // selects rows where it is 0, and markBackedUp sets it to 1.
        val _tmp_8: Int = if (entity.backedUp) 1 else 0
        statement.bindLong(26, _tmp_8.toLong())
        // isPinned and pinnedAt, in the next lines, are the same pair that setPinnedByLocalId
        // updates together.
        val _tmp_9: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(27, _tmp_9.toLong())
        // pinnedAt is the only nullable Long column. It uses bindNull or bindLong in the same
        // pattern as the nullable strings.
        val _tmpPinnedAt: Long? = entity.pinnedAt
        if (_tmpPinnedAt == null) {
          statement.bindNull(28)
        } else {
          statement.bindLong(28, _tmpPinnedAt)
        }
      }
    }
  }

  /**
   * Runs the adapter's insert on a writable connection inside a transaction. It returns the row id
   * the database reports for the new row; for an entity passed with localId 0, that is the key
   * just assigned.
   */
  public override suspend fun insertMessage(message: MessageEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfMessageEntity.insertAndReturnId(_connection, message)
    // The lambda's last expression is the value performSuspending hands back to the caller.
    _result
  }

  /**
   * Emits the whole conversation for chatId, oldest first. Each emission re-reads every row of
   * that chat and builds a new list.
   */
  public override fun getMessagesForChat(chatId: String): Flow<List<MessageEntity>> {
    // Ascending timestamp order puts the newest message last. The query does not fix the order of
    // rows that share a timestamp.
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? ORDER BY timestamp ASC"
    // createFlow is told not to use a transaction and to watch the messages table. The block
    // prepares, runs and closes its own statement each time it is invoked.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement even when binding, column lookup or row reading
      // throws, so no prepared statement outlives one run of the block.
      try {
        // Parameters are numbered from 1 in the order the ? marks appear in _sql; this query has
        // only the chatId.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        // Column positions are looked up by name in the SELECT * result rather than assumed, so
        // the mapping holds even if the table's column order differs from the entity's. A missing
        // column makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Starts empty, so a chat with no rows yields an empty list, not null.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step() advances to the next row and returns false once the result set is exhausted,
        // which ends the loop.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          // Non-null columns such as localId are read directly, with no isNull test.
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          // Nullable columns are tested with isNull first. The explicit check is what maps SQL
          // NULL to a Kotlin null for messageId and the other optional fields.
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          // chatId, senderId and receiverId are non-null in the entity and are read without an
          // isNull test.
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          // mediaType is read as non-null text, matching how the insert adapter binds it.
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          // Flags come back as Long, are narrowed to Int and compared with 0. A stored 1, 2 or any
          // other nonzero value becomes true; only 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          // The reply fields are read one by one with their own null checks, mirroring the binds
          // at indices 12 to 14.
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          // clientMessageId stays nullable on the way out as well, so callers of this Flow must
          // handle rows without one.
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          // deliveryStatus is narrowed from the stored Long back to Int. Values written through
          // this class's Int parameters fit without loss.
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          // reaction is null when no reaction is stored or after setReactionByLocalId cleared it.
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          // replyToMessageId is read with the same null check as the other optional strings.
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          // pinnedAt keeps NULL as null, so a stored NULL stays distinct from a stored 0.
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Named arguments tie each temporary to its property. The call therefore survives
          // reordered parameters in MessageEntity, unlike the positional binds in the insert
          // adapter.
          _item = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
          // Rows are appended in the order step() yields them, which is the ORDER BY order.
          _result.add(_item)
        }
        // The finished list is the block's value and becomes the Flow's next emission.
        _result
      } finally {
        // Releases the native statement; the next run of the Flow prepares a new one.
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most limit messages of chatId whose timestamp is at or after since. They are chosen
   * from the newest end but returned oldest first.
   */
  public override fun getMessagesForChatWindow(chatId: String, since: Long, limit: Int): Flow<List<MessageEntity>> {
    // The inner query keeps the newest rows by sorting descending and cutting at LIMIT; the outer
    // query re-sorts those rows ascending. Example: timestamps 100, 200, 300, 400 with since = 150
    // and limit = 2 → inner keeps 400, 300 → result 300, 400. In SQLite a negative LIMIT means no
    // upper bound, so limit = -1 returns every row from since onward.
    val _sql: String = "SELECT * FROM (SELECT * FROM messages WHERE chatId = ? AND timestamp >= ? ORDER BY timestamp DESC LIMIT ?) ORDER BY timestamp ASC"
    // Same observation setup as getMessagesForChat: no transaction, and re-run when messages
    // changes.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Three parameters, bound in ? order: chatId, since, then limit widened to Long.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        // since binds to the inner >= comparison, so a message stamped exactly at since is
        // included.
        _stmt.bindLong(_argIndex, since)
        _argIndex = 3
        // limit binds to the inner LIMIT, which caps the rows before the outer re-sort.
        _stmt.bindLong(_argIndex, limit.toLong())
        // The outer SELECT * passes every inner column through under its original name, so the
        // same name lookups work on the nested query.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Empty when no message in the chat is at or after since.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // Rows arrive already ascending from the outer ORDER BY; the loop keeps that order.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Built with the same named-argument mapping as in getMessagesForChat; any new entity
          // field needs adding in every such call.
          _item = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
          _result.add(_item)
        }
        // The window list is the emitted value, with at most limit entries.
        _result
      } finally {
        // Closed on every run, whether or not the loop finished.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the single newest message of chatId, or null when the chat has no rows.
   */
  public override fun getLastMessageForChat(chatId: String): Flow<MessageEntity?> {
    // DESC with LIMIT 1 picks the largest timestamp. Among equal timestamps, which row is returned
    // is not fixed.
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? ORDER BY timestamp DESC LIMIT 1"
    // Same observation setup as the list Flows, so the emitted value changes whenever any message
    // row changes.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // chatId is the only argument.
        _stmt.bindText(_argIndex, chatId)
        // Column lookup happens before step(), so a schema mismatch throws even when the chat is
        // empty.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Assigned on exactly one branch: the mapped row when step() finds one, null otherwise.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Uses the same field mapping as the list queries, assigned straight to _result because
          // there is no list.
          _result = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
        } else {
          // No row for chatId, so the Flow emits null rather than throwing.
          _result = null
        }
        // The single entity or null is the emitted value.
        _result
      } finally {
        // The statement is closed after the single step, including on the null path.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the newest limit messages of chatId. Unlike getMessagesForChatWindow, the
   * list stays newest first and has no since bound.
   */
  public override suspend fun getRecentMessagesForChat(chatId: String, limit: Int): List<MessageEntity> {
    // DESC before LIMIT keeps the newest rows. Example: timestamps 100, 200, 300 with limit = 2 →
    // 300, 200.
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? ORDER BY timestamp DESC LIMIT ?"
    // Read-only and outside a transaction, so the statement runs on a read connection and takes no
    // write lock; it returns once, with no observation.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // chatId fills ? 1 and limit, widened to Long, fills ? 2.
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Name-based lookup, identical to the Flow queries.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Empty for an unknown chat or limit = 0.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // Rows are collected newest to oldest, the reverse of the Flow lists.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same mapping as the other readers.
          _item = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
          _result.add(_item)
        }
        // Returned as a mutable list typed as List; callers see a fresh instance on each call.
        _result
      } finally {
        // Closed before performSuspending returns.
        _stmt.close()
      }
    }
  }

  /**
   * Loads every message of every chat into memory, oldest first. The result size is bounded only
   * by the table.
   */
  public override suspend fun getAllMessages(): List<MessageEntity> {
    // No WHERE clause; rows from different chats interleave by timestamp.
    val _sql: String = "SELECT * FROM messages ORDER BY timestamp ASC"
    // Read-only and outside a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // With no arguments to bind, column lookup starts straight away.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Empty when the table is empty.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // One entity per row in the table.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same field mapping as above.
          _item = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
          _result.add(_item)
        }
        // The complete list is returned at once, without paging.
        _result
      } finally {
        // Closed in finally like the others.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit distinct chatIds, ordered by each chat's latest timestamp.
   */
  public override suspend fun getRecentChatIds(limit: Int): List<String> {
    // GROUP BY collapses each chat to one row, and MAX(timestamp) ranks the chats by their newest
    // message. Example: chat A with timestamps 100 and 500, chat B with 900 → [B, A]; with limit =
    // 1, only [B].
    val _sql: String = "SELECT chatId FROM messages GROUP BY chatId ORDER BY MAX(timestamp) DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit is the only parameter.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Empty when the table has no messages.
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is the only selected column, so no name lookup is needed; chatId is read as
          // non-null text.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally after the last chatId.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by its local key, returning null if no row has that localId.
   */
  public override suspend fun getMessageByLocalId(localId: Long): MessageEntity? {
    // LIMIT 1 lets the search stop at the first match.
    val _sql: String = "SELECT * FROM messages WHERE localId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // localId is bound as Long, the same type the insert adapter uses.
        _stmt.bindLong(_argIndex, localId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Either the mapped row or null, decided by the single step().
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same mapping as the other single-row readers.
          _result = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
        } else {
          // Missing key: null is returned, no exception.
          _result = null
        }
        _result
      } finally {
        // Closed on both the found and not-found paths.
        _stmt.close()
      }
    }
  }

  /**
   * Finds a message by the messageId column, which the insert may leave NULL. A row stored without
   * a messageId never matches, because NULL = ? is never true in SQL.
   */
  public override suspend fun getMessageById(messageId: String): MessageEntity? {
    // If several rows share a messageId, LIMIT 1 returns one of them with no defined choice.
    val _sql: String = "SELECT * FROM messages WHERE messageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The server-side id is bound as text.
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Null when no row carries this messageId.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same mapping as getMessageByLocalId.
          _result = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
        } else {
          // No match: null.
          _result = null
        }
        _result
      } finally {
        // Statement released after the lookup.
        _stmt.close()
      }
    }
  }

  /**
   * Finds a message by clientMessageId, the key that markMessageSent, markSelfNoteDelivered, the
   * updateMessageUrl methods and deleteMessageByClientId also match on. Returns null when none
   * matches.
   */
  public override suspend fun getMessageByClientId(clientMessageId: String): MessageEntity? {
    // LIMIT 1 returns the first match if several rows share the client id.
    val _sql: String = "SELECT * FROM messages WHERE clientMessageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // clientMessageId is the only argument.
        _stmt.bindText(_argIndex, clientMessageId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Null when nothing matches.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same mapping as the other single-row readers.
          _result = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
        } else {
          // No row with that client id.
          _result = null
        }
        _result
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Counts messages in chatId that are strictly older than before.
   */
  public override suspend fun countOlderThan(chatId: String, before: Long): Int {
    // timestamp < ? excludes a message stamped exactly at before. Example: timestamps 100, 200,
    // 300 with before = 200 → 1.
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE chatId = ? AND timestamp < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // chatId fills ? 1 and before fills ? 2.
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, before)
        val _result: Int
        // COUNT(*) returns one row even when nothing matches, carrying 0. The else branch covers a
        // result with no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the count, narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Counts media messages of chatId from since onward.
   */
  public override suspend fun countMediaSince(chatId: String, since: Long): Int {
    // Only the five mediaType strings in the IN list are counted, and since is inclusive. Example:
    // an 'image' at 500 and a 'text' at 600 with since = 500 → 1. A media kind stored under any
    // other string is not counted unless it is added to this list.
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE chatId = ? AND timestamp >= ? AND mediaType IN ('image', 'multi_image', 'video', 'circle_video', 'gif')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        // since binds to the >= comparison.
        _stmt.bindLong(_argIndex, since)
        val _result: Int
        // Reads the single COUNT row; 0 when nothing matches.
        if (_stmt.step()) {
          val _tmp: Int
          // Narrowed to Int like countOlderThan.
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
  }

  /**
   * Returns messages in the chat keyed by contactId that were sent by anyone other than myId and
   * whose deliveryStatus is below 3, oldest first.
   */
  public override suspend fun getUnreadMessagesFrom(contactId: String, myId: String): List<MessageEntity> {
    // The filter uses deliveryStatus, not isRead, so markAllRead does not remove rows from this
    // result. A row leaves it only once its status reaches 3, as
    // markCallSystemMessagesReadAndDelivered writes for call rows or updateDeliveryStatus can
    // write for any row.
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND senderId != ? AND deliveryStatus < 3 ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // contactId is bound as the chatId to match.
        _stmt.bindText(_argIndex, contactId)
        _argIndex = 2
        // myId removes the caller's own messages through senderId != ?.
        _stmt.bindText(_argIndex, myId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Empty when every incoming message of the chat is at status 3 or above.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // Rows come oldest first.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same mapping as above.
          _item = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
          _result.add(_item)
        }
        // Returned as a fresh list for each call.
        _result
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same SQL as getUnreadMessagesFrom, with groupId as the chatId. The two differ only in
   * parameter names, so a change made to one query leaves the other as it is.
   */
  public override suspend fun getUnreadGroupMessages(groupId: String, myId: String): List<MessageEntity> {
    // Identical to getUnreadMessagesFrom: another sender and status below 3, oldest first.
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND senderId != ? AND deliveryStatus < 3 ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // groupId fills the chatId slot.
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        // myId again excludes the caller's own rows.
        _stmt.bindText(_argIndex, myId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Empty when the group has no qualifying rows.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same mapping as above.
          _item = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
          _result.add(_item)
        }
        // The group's rows, oldest first.
        _result
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the caller's own text and poll messages that are not yet sent and still at
   * deliveryStatus 0, oldest first, across all chats.
   */
  public override suspend fun getPendingOutgoingTextMessages(myId: String): List<MessageEntity> {
    // All four conditions must hold. markMessageSent sets isSent = 1 and raises the status to at
    // least 1, and markSelfNoteDelivered sets isSent = 1 and the status to 2, so either call
    // removes a row from this result. Rows of any other mediaType never appear here, whatever
    // their state.
    val _sql: String = "SELECT * FROM messages WHERE senderId = ? AND isSent = 0 AND deliveryStatus = 0 AND mediaType IN ('text', 'poll') ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // myId is matched with =, the opposite of the unread queries' !=.
        _stmt.bindText(_argIndex, myId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Empty when nothing is waiting to be sent.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // Oldest first, so rows are returned in the order they were created by timestamp.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same mapping as above.
          _item = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
          _result.add(_item)
        }
        // List of pending rows.
        _result
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every text message with backedUp = 0, oldest first, regardless of chat or sender.
   */
  public override suspend fun getUnbackedUpTextMessages(): List<MessageEntity> {
    // Pairs with markBackedUp, which sets the flag for each messageId, and resetAllBackedUp, which
    // clears it everywhere so that the next call returns all text messages again. Other media
    // types never appear here.
    val _sql: String = "SELECT * FROM messages WHERE backedUp = 0 AND mediaType = 'text' ORDER BY timestamp ASC"
    // Read-only one-shot query with no arguments.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Empty once every text row has backedUp = 1.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same mapping as above.
          _item = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
          _result.add(_item)
        }
        // Rows are returned oldest first.
        _result
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Returns unread 'call' rows that myId did not send.
   */
  public override suspend fun getUnconfirmedCallSystemMessages(myId: String): List<MessageEntity> {
    // There is no ORDER BY, so rows come in whatever order SQLite yields. The WHERE clause matches
    // markCallSystemMessagesReadAndDelivered's exactly, so calling that method afterwards updates
    // these rows plus any that arrived in between.
    val _sql: String = "SELECT * FROM messages WHERE mediaType = 'call' AND senderId != ? AND isRead = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // myId excludes the caller's own call rows.
        _stmt.bindText(_argIndex, myId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfReceiverId: Int = getColumnIndexOrThrow(_stmt, "receiverId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToMediaType: Int = getColumnIndexOrThrow(_stmt, "replyToMediaType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsImportant: Int = getColumnIndexOrThrow(_stmt, "isImportant")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsAudioPlayed: Int = getColumnIndexOrThrow(_stmt, "isAudioPlayed")
        val _columnIndexOfIsDeliveredAsNotification: Int = getColumnIndexOrThrow(_stmt, "isDeliveredAsNotification")
        val _columnIndexOfReaction: Int = getColumnIndexOrThrow(_stmt, "reaction")
        val _columnIndexOfIsEncrypted: Int = getColumnIndexOrThrow(_stmt, "isEncrypted")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfIsP2pDelivered: Int = getColumnIndexOrThrow(_stmt, "isP2pDelivered")
        val _columnIndexOfBackedUp: Int = getColumnIndexOrThrow(_stmt, "backedUp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        // Empty when every incoming call row is already read.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpReceiverId: String
          _tmpReceiverId = _stmt.getText(_columnIndexOfReceiverId)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpIsSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp_1 != 0
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToMediaType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMediaType)) {
            _tmpReplyToMediaType = null
          } else {
            _tmpReplyToMediaType = _stmt.getText(_columnIndexOfReplyToMediaType)
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: Int
          _tmpDeliveryStatus = _stmt.getLong(_columnIndexOfDeliveryStatus).toInt()
          val _tmpIsImportant: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImportant).toInt()
          _tmpIsImportant = _tmp_2 != 0
          val _tmpIsEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_3 != 0
          val _tmpIsAudioPlayed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsAudioPlayed).toInt()
          _tmpIsAudioPlayed = _tmp_4 != 0
          val _tmpIsDeliveredAsNotification: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeliveredAsNotification).toInt()
          _tmpIsDeliveredAsNotification = _tmp_5 != 0
          val _tmpReaction: String?
          if (_stmt.isNull(_columnIndexOfReaction)) {
            _tmpReaction = null
          } else {
            _tmpReaction = _stmt.getText(_columnIndexOfReaction)
          }
          val _tmpIsEncrypted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsEncrypted).toInt()
          _tmpIsEncrypted = _tmp_6 != 0
          val _tmpSenderDeviceId: String?
          if (_stmt.isNull(_columnIndexOfSenderDeviceId)) {
            _tmpSenderDeviceId = null
          } else {
            _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          }
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpIsP2pDelivered: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsP2pDelivered).toInt()
          _tmpIsP2pDelivered = _tmp_7 != 0
          val _tmpBackedUp: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfBackedUp).toInt()
          _tmpBackedUp = _tmp_8 != 0
          val _tmpIsPinned: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_9 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          // Same mapping as above.
          _item = MessageEntity(localId = _tmpLocalId, messageId = _tmpMessageId, chatId = _tmpChatId,
              senderId = _tmpSenderId, receiverId = _tmpReceiverId, content = _tmpContent,
              mediaUrl = _tmpMediaUrl, mediaType = _tmpMediaType, timestamp = _tmpTimestamp,
              isRead = _tmpIsRead, isSent = _tmpIsSent, replyToContent = _tmpReplyToContent,
              replyToSenderId = _tmpReplyToSenderId, replyToMediaType = _tmpReplyToMediaType,
              clientMessageId = _tmpClientMessageId, deliveryStatus = _tmpDeliveryStatus,
              isImportant = _tmpIsImportant, isEdited = _tmpIsEdited, isAudioPlayed = _tmpIsAudioPlayed,
              isDeliveredAsNotification = _tmpIsDeliveredAsNotification, reaction = _tmpReaction,
              isEncrypted = _tmpIsEncrypted, senderDeviceId = _tmpSenderDeviceId,
              replyToMessageId = _tmpReplyToMessageId, isP2pDelivered = _tmpIsP2pDelivered,
              backedUp = _tmpBackedUp, isPinned = _tmpIsPinned, pinnedAt = _tmpPinnedAt)
          _result.add(_item)
        }
        // Returned in SQLite's row order.
        _result
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Sets isRead = 1 and deliveryStatus = 3 on every unread incoming call row, inside a write
   * transaction.
   */
  public override suspend fun markCallSystemMessagesReadAndDelivered(myId: String) {
    // Because isRead = 0 is part of the filter, call rows that are already read keep their current
    // deliveryStatus, even if it is below 3.
    val _sql: String = "UPDATE messages SET isRead = 1, deliveryStatus = 3 WHERE mediaType = 'call' AND senderId != ? AND isRead = 0"
    // isReadOnly = false and inTransaction = true, the pair every write method here uses.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // myId fills the single ? in senderId != ?.
        _stmt.bindText(_argIndex, myId)
        // A single step() executes the UPDATE. There is no result row, and the affected count is
        // not returned.
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Marks every incoming message of chatId as read. The caller's own messages and deliveryStatus
   * are left alone.
   */
  public override suspend fun markAllRead(chatId: String, myId: String) {
    // isRead = 0 in the filter limits the write to rows that actually change.
    val _sql: String = "UPDATE messages SET isRead = 1 WHERE chatId = ? AND senderId != ? AND isRead = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // chatId fills ? 1 and myId fills ? 2.
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, myId)
        // Executes the UPDATE; the row count is not returned.
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Same UPDATE as markAllRead, with groupId as the chatId.
   */
  public override suspend fun markGroupMessagesRead(groupId: String, myId: String) {
    val _sql: String = "UPDATE messages SET isRead = 1 WHERE chatId = ? AND senderId != ? AND isRead = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // groupId fills the chatId slot.
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, myId)
        // Executes the UPDATE.
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Writes status to the row with localId unconditionally. It can therefore move a status down as
   * well as up, unlike updateDeliveryStatusByMessageId.
   */
  public override suspend fun updateDeliveryStatus(localId: Long, status: Int) {
    // A missing localId updates nothing and raises no error.
    val _sql: String = "UPDATE messages SET deliveryStatus = ? WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The new status is ? 1 and the key is ? 2, matching their positions in the SQL.
        _stmt.bindLong(_argIndex, status.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        // Executes the UPDATE.
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Raises deliveryStatus for the rows with messageId and never lowers it.
   */
  public override suspend fun updateDeliveryStatusByMessageId(messageId: String, status: Int) {
    // deliveryStatus < ? makes the update one-directional. With status = 2, a row at 1 becomes 2
    // while a row at 3 stays 3; a repeated or lower status is ignored.
    val _sql: String = "UPDATE messages SET deliveryStatus = ? WHERE messageId = ? AND deliveryStatus < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // status is bound here as the new value.
        _stmt.bindLong(_argIndex, status.toLong())
        _argIndex = 2
        // messageId, which has to be non-null to match anything.
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 3
        // The same status is bound again as the bound in the WHERE clause.
        _stmt.bindLong(_argIndex, status.toLong())
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Records the server-side messageId for the row created under clientMessageId and marks it sent.
   */
  public override suspend fun markMessageSent(clientMessageId: String, messageId: String) {
    // MAX(deliveryStatus, 1) lifts a status of 0 to 1 and leaves a higher one alone: 0 → 1, 2 → 2.
    // Afterwards the row has a messageId, so getMessageById, editMessageByServerId and the other
    // messageId-keyed methods can find it.
    val _sql: String = "UPDATE messages SET messageId = ?, isSent = 1, deliveryStatus = MAX(deliveryStatus, 1) WHERE clientMessageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The new server id fills ? 1.
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 2
        // clientMessageId selects the row at ? 2.
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Marks the clientMessageId row as sent and sets deliveryStatus to 2 without comparing it to the
   * current value. messageId is not touched.
   */
  public override suspend fun markSelfNoteDelivered(clientMessageId: String) {
    // A row already above 2 is set back to 2, since there is no MAX here as there is in
    // markMessageSent.
    val _sql: String = "UPDATE messages SET isSent = 1, deliveryStatus = 2 WHERE clientMessageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // clientMessageId is the only argument.
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Replaces mediaUrl on the row keyed by clientMessageId. The parameter is non-null, so this
   * method cannot clear the column.
   */
  public override suspend fun updateMessageUrl(clientMessageId: String, mediaUrl: String) {
    val _sql: String = "UPDATE messages SET mediaUrl = ? WHERE clientMessageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // mediaUrl fills ? 1 and clientMessageId fills ? 2.
        _stmt.bindText(_argIndex, mediaUrl)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Sets mediaUrl and mediaType in one statement. Changing mediaType also changes which of the
   * media, text and call queries the row falls under.
   */
  public override suspend fun updateMessageUrlAndMediaType(clientMessageId: String, mediaUrl: String, mediaType: String) {
    val _sql: String = "UPDATE messages SET mediaUrl = ?, mediaType = ? WHERE clientMessageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound in SQL order: mediaUrl, mediaType, then clientMessageId.
        _stmt.bindText(_argIndex, mediaUrl)
        _argIndex = 2
        _stmt.bindText(_argIndex, mediaType)
        _argIndex = 3
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Sets mediaUrl and content together for the clientMessageId row; isEdited is left unchanged,
   * unlike editMessageByServerId.
   */
  public override suspend fun updateMessageUrlAndContent(clientMessageId: String, mediaUrl: String, content: String) {
    val _sql: String = "UPDATE messages SET mediaUrl = ?, content = ? WHERE clientMessageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound in SQL order: mediaUrl, content, then clientMessageId.
        _stmt.bindText(_argIndex, mediaUrl)
        _argIndex = 2
        _stmt.bindText(_argIndex, content)
        _argIndex = 3
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Replaces content and sets isEdited for rows with this messageId. Rows still lacking a
   * messageId are not touched.
   */
  public override suspend fun editMessageByServerId(messageId: String, content: String) {
    val _sql: String = "UPDATE messages SET content = ?, isEdited = 1 WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The new content fills ? 1 and messageId fills ? 2.
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Stores a reaction string on the row with localId, or clears it when reaction is null.
   */
  public override suspend fun setReactionByLocalId(localId: Long, reaction: String?) {
    val _sql: String = "UPDATE messages SET reaction = ? WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // null maps to bindNull, so the column becomes SQL NULL and readers see null again.
        if (reaction == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, reaction)
        }
        _argIndex = 2
        // localId selects the row at ? 2.
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Writes isPinned and pinnedAt in one UPDATE. The two values are stored as given, without being
   * checked against each other.
   */
  public override suspend fun setPinnedByLocalId(localId: Long, pinned: Boolean, pinnedAt: Long?) {
    val _sql: String = "UPDATE messages SET isPinned = ?, pinnedAt = ? WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // pinned is encoded as 1/0, like the adapter's flags.
        val _tmp: Int = if (pinned) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        // A null pinnedAt is stored as SQL NULL, which the readers map back to null.
        if (pinnedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, pinnedAt)
        }
        _argIndex = 3
        // localId selects the row at ? 3.
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears isImportant on one row by localId.
   */
  public override suspend fun setImportant(localId: Long, important: Boolean) {
    val _sql: String = "UPDATE messages SET isImportant = ? WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // important is encoded as 1/0.
        val _tmp: Int = if (important) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Sets isAudioPlayed for rows with this messageId; there is no way back to 0 through this class
   * except reinserting the row.
   */
  public override suspend fun markAudioPlayedByMessageId(messageId: String) {
    val _sql: String = "UPDATE messages SET isAudioPlayed = 1 WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // messageId is the only argument.
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Matches by mediaUrl, so every row sharing that URL is marked, in any chat. Rows with a NULL
   * mediaUrl never match.
   */
  public override suspend fun markAudioPlayed(mediaUrl: String) {
    val _sql: String = "UPDATE messages SET isAudioPlayed = 1 WHERE mediaUrl = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // mediaUrl is the only argument.
        _stmt.bindText(_argIndex, mediaUrl)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Sets isDeliveredAsNotification for rows with this messageId.
   */
  public override suspend fun markDeliveredAsNotification(messageId: String) {
    val _sql: String = "UPDATE messages SET isDeliveredAsNotification = 1 WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // messageId is the only argument.
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Sets backedUp for rows with this messageId. Rows without a messageId stay at 0 and keep
   * appearing in getUnbackedUpTextMessages.
   */
  public override suspend fun markBackedUp(messageId: String) {
    val _sql: String = "UPDATE messages SET backedUp = 1 WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // messageId is the only argument.
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Clears backedUp on every row, with no filter, so every text message becomes eligible for
   * getUnbackedUpTextMessages again.
   */
  public override suspend fun resetAllBackedUp() {
    val _sql: String = "UPDATE messages SET backedUp = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the table-wide UPDATE inside the write transaction.
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row with this clientMessageId; rows with a NULL clientMessageId are never
   * removed here.
   */
  public override suspend fun deleteMessageByClientId(clientMessageId: String) {
    val _sql: String = "DELETE FROM messages WHERE clientMessageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // clientMessageId is the only argument.
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all rows whose localId appears in localIds, as one statement inside one write
   * transaction.
   */
  public override suspend fun deleteMessagesByIds(localIds: List<Long>) {
    return performSuspending(__db, false, true) { _connection ->
      val _stringBuilder: StringBuilder = StringBuilder()
      _stringBuilder.append("DELETE FROM messages WHERE localId IN (")
      val _inputSize: Int = localIds.size
      // appendPlaceholders writes one comma-separated ? for each element: three ids give DELETE
      // FROM messages WHERE localId IN (?,?,?).
      appendPlaceholders(_stringBuilder, _inputSize)
      _stringBuilder.append(")")
      val _sql: String = _stringBuilder.toString()
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds ids in list order to positions 1 to size. A duplicate id just fills two
        // placeholders and deletes the same row once.
        for (_item: Long in localIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Executes the DELETE; ids that match no row are ignored.
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every message of one chat.
   */
  public override suspend fun clearMessagesForChat(chatId: String) {
    val _sql: String = "DELETE FROM messages WHERE chatId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // chatId is the only argument.
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row in messages.
   */
  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM messages"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the table-wide DELETE inside the write transaction.
        _stmt.step()
      } finally {
        // Closed in finally.
        _stmt.close()
      }
    }
  }

  /**
   * Class-level hook that reports the type converters this DAO depends on.
   */
  public companion object {
    /**
     * Empty because every column maps to String, Long, Int or Boolean and is converted inline
     * above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
