/*
 * Loads one batch of 50 older messages for a contact from the server, using the group loader when
 * the id is found as a group and the direct loader otherwise. The contact is registered in a
 * mutex-guarded in-progress set and in the loading-state flow for the duration. After the batch,
 * the display limit and cutoff are widened.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceAtMost
import timber.log.Timber

/** Lädt älteren Nachrichtenbatch vom Server. Nach jedem Batch wird das Anzeigefenster erweitert. */
internal fun MainViewModel.loadOlderMessagesFromServer(contactId: String) {
    viewModelScope.launch {
        // loadMessagesInProgress.contains mit loadMessagesMutex schützen.
        val shouldStart = loadMessagesMutex.withLock {
            // The check and the add share one lock, so two concurrent calls cannot both pass the
            // check for the same contact.
            if (contactId in loadMessagesInProgress) {
                Timber.tag("Chat").d("loadOlderMessages($contactId) läuft bereits – übersprungen")
                return@withLock false
            }
            loadMessagesInProgress.add(contactId)
            true
        }
        if (!shouldStart) return@launch
        _isLoadingOlderMessages.update { it + contactId }
        try {
            // With no known oldest server id there is nothing to page from, and this early return
            // still runs the finally block.
            val oldestExisting = _oldestServerMessageId[contactId] ?: return@launch
            if (withContext(Dispatchers.IO) { groupDao.getGroupById(contactId) } != null) {
                doLoadGroupMessagesFromServer(contactId, 50, oldestExisting)
            } else {
                doLoadMessagesFromServer(contactId, 50, oldestExisting)
            }
            val limitFlow = getDisplayLimitFlow(contactId)
            // For example, a limit of 120 becomes 170, capped at MAX_CHAT_DISPLAY_LIMIT.
            limitFlow.update { (it + 50).coerceAtMost(MAX_CHAT_DISPLAY_LIMIT) }
            val cutoffFlow = getDisplayCutoffFlow(contactId)
            cutoffFlow.update { it - CHAT_WINDOW_MS }
            Timber.tag("Chat").d("loadOlderMessages($contactId) Batch (50) geladen")
        } finally {
            // Running in finally means that even if a loader throws, the contact is released and
            // later calls are not skipped.
            loadMessagesMutex.withLock { loadMessagesInProgress.remove(contactId) }
            _isLoadingOlderMessages.update { it - contactId }
        }
    }
}
