package com.pellavio.app.ui

/**
 * Sitzungsdaten des angemeldeten Nutzers, wie sie der [SessionStore] passwortgeschützt ablegt.
 */
data class AuthModels(
    val userId: String,
    val name: String,
    val styx: Int,
    val admin: Boolean,
    val mod: Boolean,
    val creator: Boolean,
    val publicKey: String,
    val privateKey: String?,
    val profileImage: String?
)
