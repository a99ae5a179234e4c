package com.pellavio.app.ui

import com.pellavio.app.data.local.ContactEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import timber.log.Timber

internal suspend fun MainViewModel.runSyncMissedMessages(allContacts: List<ContactEntity>, syncSemaphore: Semaphore) {
        // Parallele Sync, begrenzt durch syncSemaphore
        coroutineScope {
            // One coroutine per contact; the scope waits for all, and one failure cancels the
            // rest.
            allContacts.map { contact -> launch { runSyncMissedMessage(syncSemaphore, contact) } }.joinAll()
        }
    }

/**
 * Lädt verpasste Nachrichten aller Kontakte und Gruppen nach.
 * Fehler werden geloggt und nicht weitergereicht.
 */
internal suspend fun MainViewModel.syncMissedMessages() {
    try {
        // Zuerst Zustellstatus von Nachrichten synchronisieren
        syncDeliveryStatuses()

        // Parallel-Limit: max. 4 gleichzeitige Abrufe
        val syncSemaphore = Semaphore(4)

        // first() takes a single snapshot of the contacts; later changes are not picked up in this
        // run.
        val allContacts = contactDao.getAllContacts().first()
        // Kontakte synchronisieren
        coroutineScope {
            syncMissedContacts(allContacts, syncSemaphore)
        }

        // Gruppen-Nachrichten ebenfalls synchronisieren
        val allGroups = groupDao.getAllGroups().first()
        // Groups start only after all contacts are done, and they share the same four permits.
        launchGroupSyncs(allGroups, syncSemaphore)
    } catch (e: Exception) {
        Timber.tag("LETHE_WS").e(e, "syncMissedMessages fehlgeschlagen")
    }
}
