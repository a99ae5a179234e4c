package com.pellavio.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A contact of the active account, keyed by the partner's user id. Everything but customAlias and
 * the image timestamps is refreshed from the server on each contact sync.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val userId: String,
    val fakeNumber: String,
    val username: String? = null,
    val publicKey: String = "",
    val profileImageUrl: String? = null,
    // "accepted" for confirmed contacts
    val status: String = "accepted",
    val isBot: Boolean = false,
    // Local name chosen by the user; null shows the server name
    val customAlias: String? = null,
    val isAnonymous: Boolean = false,
    val instagramLink: String? = null,
    val tiktokLink: String? = null,
    val youtubeLink: String? = null,
    val userInfo: String? = null,
    val letheId: String? = null,
    val isVerified: Boolean = false,
    val isBannedByPartner: Boolean = false,
    // When the profile image was last checked and last changed (ms); 0 = never
    val imageCheckedAt: Long = 0L,
    val imageUpdatedAt: Long = 0L,
) {
    /** Name shown in lists: the alias, else the server name, else the number. Not stored. */
    val displayName: String get() = customAlias ?: username ?: fakeNumber
}
