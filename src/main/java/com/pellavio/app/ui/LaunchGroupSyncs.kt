/*
 * Starts one coroutine per group to load its messages, with the shared semaphore limiting how many
 * run at once, and suspends until all finish.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.GroupEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** Gruppen-Nachrichten aller Gruppen parallel synchronisieren. */
internal suspend fun MainViewModel.launchGroupSyncs(
    allGroups: List<GroupEntity>,
    syncSemaphore: Semaphore
) {
    // If any group's load throws, coroutineScope cancels the other syncs and rethrows.
    coroutineScope {
        allGroups.map { group ->
            launch { syncGroupMessages(syncSemaphore, group) }
        }.joinAll()
    }
}
