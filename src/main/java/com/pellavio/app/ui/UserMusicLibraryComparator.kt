/*
 * Orders entries by createdAt text, descending. A null compares as empty, so it sorts last.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.UserMusicResponse

internal fun compareByCreatedAtDesc(): Comparator<UserMusicResponse> =
    compareByDescending { it.createdAt ?: "" }
