/*
 * Refreshes the locally cached contact statuses from the server. Expired rows are purged first,
 * then the server list replaces this user's cached contact statuses, and each entry is stored one
 * by one before the unseen check runs. Any exception, including one from the DAO, is logged and
 * swallowed, so callers never see a failure.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.StatusEntity
import kotlinx.coroutines.sync.withPermit
import timber.log.Timber

/** Kontaktstatuse laden und lokal cachen */
suspend fun MainViewModel.loadContactStatuses() {
    try {
        statusDao.deleteExpired(System.currentTimeMillis())
        // Only the request holds a permit of loadSemaphore, so it waits while other holders of the
        // same semaphore are busy; the database work runs outside the permit.
        val response = loadSemaphore.withPermit { apiService.getContactStatuses() }
        if (response.isSuccessful) {
            val serverStatuses = response.body() ?: emptyList()
            val myId = _currentUser.value?.userId ?: ""
            val newIds = serverStatuses.map { it.id }.toSet()
            // An empty server list clears every cached contact status for myId rather than passing
            // an empty set to the NOT IN delete.
            if (newIds.isEmpty()) statusDao.deleteAllContactStatuses(myId)
            else statusDao.deleteContactStatusesNotIn(newIds, myId)
            val newStatuses = serverStatuses.map { srv ->
                StatusEntity(
                    srv.id,
                    srv.userId,
                    srv.userName,
                    srv.userImage?.toAbsoluteUrl(),
                    srv.mediaUrl.toAbsoluteUrl(),
                    srv.mediaType,
                    srv.durationHours,
                    parseStatusTimestamp(srv.expiresAt, srv.durationHours),
                    parseStatusTimestamp(srv.createdAt, 0),
                    srv.musicUrl,
                    srv.musicTitle,
                    srv.musicArtist,
                    srv.musicDurationSec,
                    srv.musicOffsetSec,
                    srv.linkUrl,
                    srv.linkLabel
                ).also { statusDao.insertStatus(it) }
            }
            // Statuses whose userId equals myId are dropped, so the unseen check only sees other
            // users' statuses.
            checkForUnseenStatuses(newStatuses.filter { it.userId != myId })
        }
    } catch (e: Exception) {
        Timber.tag("Status").e(e, "Laden fehlgeschlagen")
    }
}
