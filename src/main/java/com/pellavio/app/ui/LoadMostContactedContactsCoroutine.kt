/*
 * Reads up to 50 recent chat IDs from the message DAO and publishes them as the most-contacted
 * list. On error it logs and keeps the previous value.
 */
package com.pellavio.app.ui

import timber.log.Timber

    internal class LoadMostContactedContactsCoroutine(private val model: MainViewModel) {
        suspend operator fun invoke() {
            try {
                val ids = model.messageDao.getRecentChatIds(limit = 50)
                model._mostContactedIds.value = ids
            } catch (e: Exception) {
                Timber.tag("MainViewModel").e("loadMostContactedContacts fehlgeschlagen: ${e.message}")
            }
        }
    }
