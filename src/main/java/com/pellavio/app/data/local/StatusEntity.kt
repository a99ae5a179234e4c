/*
 * Describes one row of the Room table statuses, keyed by statusId, holding the poster, media,
 * timing and optional music and link details.
 */
package com.pellavio.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Optional fields default to null, so a status can be built without music or link data, and are
 * stored as NULL columns.
 */
@Entity(tableName = "statuses")
data class StatusEntity(
    @PrimaryKey val statusId: String,
    val userId: String,
    val userName: String,
    val userImage: String? = null,
    val mediaUrl: String,
    val mediaType: String,
    val durationHours: Int,
    val expiresAt: Long,
    val createdAt: Long,
    val musicUrl: String? = null,
    val musicTitle: String? = null,
    val musicArtist: String? = null,
    val musicDurationSec: Int? = null,
    val musicOffsetSec: Float? = null,
    val linkUrl: String? = null,
    val linkLabel: String? = null,
)
