package com.pellavio.app.ui

import com.pellavio.app.data.local.GroupEntity
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Lädt die Nachrichten einer Gruppe, sobald eine Genehmigung des Semaphors frei ist.
 */
internal suspend fun MainViewModel.syncGroupMessages(
    syncSemaphore: Semaphore,
    group: GroupEntity
) = syncSemaphore.withPermit {
    // The permit is held for the whole load, so at most as many group loads run at once as the
    // semaphore has permits.
    loadGroupMessagesSuspend(group.groupId)
}
