/*
 * Loads the user's own statuses and turns each response item into a StatusEntity with absolute
 * URLs and parsed timestamps. The list is published to _myStatuses and each entry is then stored
 * through statusDao. Errors are only logged, and prior state is left as it was.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.StatusEntity
import timber.log.Timber

internal suspend fun MainViewModel.loadMyStatuses() {
    try {
        // The permit is held only for the network call and is released in finally, so a failing
        // request still frees it for other loads.
        loadSemaphore.acquire()
        val response = try {
            apiService.getMyStatuses()
        } finally {
            loadSemaphore.release()
        }
        if (response.isSuccessful) {
            _myStatuses.value = (response.body() ?: emptyList()).map { r ->
                StatusEntity(
                    statusId = r.id,
                    userId = r.userId,
                    userName = r.userName,
                    userImage = r.userImage?.let { toAbsoluteUrl(it) },
                    mediaUrl = toAbsoluteUrl(r.mediaUrl),
                    mediaType = r.mediaType,
                    durationHours = r.durationHours,
                    expiresAt = parseStatusTimestamp(r.expiresAt, r.durationHours),
                    createdAt = parseStatusTimestamp(r.createdAt, 0),
                    musicUrl = r.musicUrl,
                    musicTitle = r.musicTitle,
                    musicArtist = r.musicArtist,
                    musicDurationSec = r.musicDurationSec,
                    musicOffsetSec = r.musicOffsetSec,
                    linkUrl = r.linkUrl,
                    linkLabel = r.linkLabel
                )
            }
            // The viewer reads statuses from the database, so the own ones are cached there too.
            _myStatuses.value.forEach { statusDao.insertStatus(it) }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadMyStatuses fehlgeschlagen: ${e.message}")
    }
}
