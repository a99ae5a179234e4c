package com.pellavio.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The signed-in account of the active profile. user_me holds at most this one row; a new login or
 * profile refresh replaces it whole.
 */
@Entity(tableName = "user_me")
data class UserEntity(
    @PrimaryKey val userId: String,
    val fakeNumber: String,
    val name: String = "",
    // Access token of the session this row was stored with
    val authToken: String = "",
    val publicKey: String = "",
    val isAdmin: Boolean = false,
    val isModerator: Boolean = false,
    val isCreator: Boolean = false,
    val styx: Int = 0,
    val ageVerified: Boolean = false,
    val is18Verified: Boolean = false,
    // Exported soft ECDH private key (Base64), kept so the key survives a reinstall of the keystore
    val privateKey: String? = null,
    val profileImageUrl: String? = null,
    val info: String? = null,
    val links: String? = null,
    val statusPermitted: String? = null,
    val isPhoneVerified: Boolean = false,
    val letheId: String? = null,
    val instagram: String? = null,
    val tiktok: String? = null,
    val youtube: String? = null,
    val isVerified: Boolean = false,
)
