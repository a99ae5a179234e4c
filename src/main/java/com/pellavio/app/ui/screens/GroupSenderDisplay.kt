/*
 * Holds a sender's name, avatar URL and verified flag; name and URL may be null.
 */
package com.pellavio.app.ui.screens

data class GroupSenderDisplay(
    val name: String?,
    val avatarUrl: String?,
    val isVerified: Boolean
)
