/*
 * Reloads one contact's messages under a permit of the shared semaphore, which caps how many loads
 * run at once among callers sharing it.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.ContactEntity
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun MainViewModel.runSyncMissedMessage(syncSemaphore: Semaphore, contact: ContactEntity) {
            syncSemaphore.withPermit {
                loadMessagesSuspend(contact.userId)
            }
        }
