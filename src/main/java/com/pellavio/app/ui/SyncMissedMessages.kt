package com.pellavio.app.ui

import com.pellavio.app.data.local.ContactEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun MainViewModel.runSyncMissedMessages(allContacts: List<ContactEntity>, syncSemaphore: Semaphore) {
        // Parallele Sync, begrenzt durch syncSemaphore
        coroutineScope {
            // One coroutine per contact; the scope waits for all, and one failure cancels the
            // rest.
            allContacts.map { contact -> launch { runSyncMissedMessage(syncSemaphore, contact) } }.joinAll()
        }
    }
