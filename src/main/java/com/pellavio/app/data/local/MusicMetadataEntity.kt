package com.pellavio.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Metadata read once from a music file, keyed by its URL, so a track is not scanned again.
 * coverPath points to the cover saved in the cache folder, null when the file had none.
 */
@Entity(tableName = "music_metadata_cache")
data class MusicMetadataEntity(
    @PrimaryKey val url: String,
    val title: String?,
    val artist: String?,
    val coverPath: String?,
    val durationMs: Long,
    // Local time of the scan; pruneOldEntries removes rows by it
    val cachedAt: Long,
)
