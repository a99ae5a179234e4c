package com.pellavio.app.ui

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import timber.log.Timber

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
        Timber.tag("LETHE_WS").e("syncMissedMessages fehlgeschlagen", e)
    }
}
