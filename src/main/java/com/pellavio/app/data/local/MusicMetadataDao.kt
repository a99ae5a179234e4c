/*
 * Room DAO that looks up music_metadata_cache rows by url, writes them with replace-on-conflict,
 * and deletes rows cached before a cutoff.
 */
package com.pellavio.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MusicMetadataDao {
    @Query("SELECT * FROM music_metadata_cache WHERE url = :url LIMIT 1")
    suspend fun getByUrl(url: String): MusicMetadataEntity?

    @Query("SELECT * FROM music_metadata_cache WHERE url IN (:urls)")
    suspend fun getByUrls(urls: List<String>): List<MusicMetadataEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: MusicMetadataEntity)

    /**
     * Strict less-than, so a row whose cachedAt equals threshold is kept.
     */
    @Query("DELETE FROM music_metadata_cache WHERE cachedAt < :threshold")
    suspend fun pruneOldEntries(threshold: Long)
}
