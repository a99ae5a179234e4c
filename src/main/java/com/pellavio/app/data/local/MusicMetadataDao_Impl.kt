/*
 * Reads and writes rows of the music_metadata_cache table for MusicMetadataDao, mapping each row
 * to a MusicMetadataEntity and back. Each method passes its SQL work to performSuspending on the
 * RoomDatabase given to the constructor. The two lookups run read-only outside a transaction,
 * while upsert and pruneOldEntries run as writes inside one. Every statement a method prepares
 * itself is closed in a finally block, so it is released even when binding or stepping throws.
 * Whole-row writes go through the single insert adapter built in init.
 */
package com.pellavio.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements MusicMetadataDao for the music_metadata_cache table. getByUrls binds one placeholder
 * per URL, so the list must stay within SQLite's host-parameter limit.
 */
public class MusicMetadataDao_Impl(
  __db: RoomDatabase,
) : MusicMetadataDao {
  /**
   * Every method borrows its connection from this database through performSuspending; nothing in
   * this class closes it.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfMusicMetadataEntity: EntityInsertAdapter<MusicMetadataEntity>

  init {
    this.__db = __db
    // Built once here and reused by every upsert call.
    this.__insertAdapterOfMusicMetadataEntity = object : EntityInsertAdapter<MusicMetadataEntity>() {
      // OR REPLACE means a row with the same url is replaced whole, so an upsert also overwrites
      // cachedAt. The column order in this list fixes the 1-based indices used in bind below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `music_metadata_cache` (`url`,`title`,`artist`,`coverPath`,`durationMs`,`cachedAt`) VALUES (?,?,?,?,?,?)"

      // Indices 1 to 6 follow the column list in createQuery, so a change to either must be made
      // in both.
      protected override fun bind(statement: SQLiteStatement, entity: MusicMetadataEntity) {
        statement.bindText(1, entity.url)
        val _tmpTitle: String? = entity.title
        // A null title, artist or coverPath is bound as SQL NULL through its own branch, because
        // bindText takes only a non-null String.
        if (_tmpTitle == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTitle)
        }
        val _tmpArtist: String? = entity.artist
        if (_tmpArtist == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpArtist)
        }
        val _tmpCoverPath: String? = entity.coverPath
        if (_tmpCoverPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCoverPath)
        }
        // durationMs and cachedAt are non-null Longs, so they need no null branch.
        statement.bindLong(5, entity.durationMs)
        statement.bindLong(6, entity.cachedAt)
      }
    }
  }

  public override suspend fun getByUrl(url: String): MusicMetadataEntity? {
    // url is the primary key, so at most one row can match; LIMIT 1 just lets the scan stop early.
    val _sql: String = "SELECT * FROM music_metadata_cache WHERE url = ? LIMIT 1"
    // true, false: this runs as a read-only block outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        // Columns are found by name because the query uses SELECT *; a column missing from the
        // table makes this throw instead of reading the wrong slot.
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: MusicMetadataEntity?
        if (_stmt.step()) {
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpArtist: String?
          if (_stmt.isNull(_columnIndexOfArtist)) {
            _tmpArtist = null
          } else {
            _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          }
          val _tmpCoverPath: String?
          if (_stmt.isNull(_columnIndexOfCoverPath)) {
            _tmpCoverPath = null
          } else {
            _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = MusicMetadataEntity(url = _tmpUrl, title = _tmpTitle, artist = _tmpArtist,
              coverPath = _tmpCoverPath, durationMs = _tmpDurationMs, cachedAt = _tmpCachedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByUrls(urls: List<String>): List<MusicMetadataEntity> {
    return performSuspending(__db, true, false) { _connection ->
      val _stringBuilder: StringBuilder = StringBuilder()
      _stringBuilder.append("SELECT * FROM music_metadata_cache WHERE url IN (")
      val _inputSize: Int = urls.size
      // Appends one "?" per URL, separated by commas; three URLs give "IN (?,?,?)".
      appendPlaceholders(_stringBuilder, _inputSize)
      _stringBuilder.append(")")
      val _sql: String = _stringBuilder.toString()
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // URLs are bound in list order from index 1, one for each placeholder. If a URL appears
        // twice, its row is still returned only once, because IN matches each row a single time.
        for (_item: String in urls) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // There is no ORDER BY, so rows need not follow the order of urls, and URLs without a
        // cached row are simply absent. The result can therefore be shorter than the input.
        val _result: MutableList<MusicMetadataEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MusicMetadataEntity
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpArtist: String?
          if (_stmt.isNull(_columnIndexOfArtist)) {
            _tmpArtist = null
          } else {
            _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          }
          val _tmpCoverPath: String?
          if (_stmt.isNull(_columnIndexOfCoverPath)) {
            _tmpCoverPath = null
          } else {
            _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = MusicMetadataEntity(url = _tmpUrl, title = _tmpTitle, artist = _tmpArtist,
              coverPath = _tmpCoverPath, durationMs = _tmpDurationMs, cachedAt = _tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * false, true: a write block run inside a transaction.
   */
  public override suspend fun upsert(entry: MusicMetadataEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMusicMetadataEntity.insert(_connection, entry)
  }

  public override suspend fun pruneOldEntries(threshold: Long) {
    // The comparison is strict: with threshold 1000, a row cached at 999 is deleted and one cached
    // at exactly 1000 is kept.
    val _sql: String = "DELETE FROM music_metadata_cache WHERE cachedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, threshold)
        // One step() runs the DELETE; the number of rows removed is not reported to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps directly to text or an integer, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
