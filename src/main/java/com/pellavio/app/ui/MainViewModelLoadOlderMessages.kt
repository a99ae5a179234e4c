package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceAtMost

/** Älteres Zeitfenster laden. Wenn lokale Nachrichten vor dem Cutoff vorhanden, nur Cutoff und Anzeigelimit erweitern, sonst vom Server laden. */
internal fun MainViewModel.loadOlderMessages(contactId: String) {
    val cutoffFlow = getDisplayCutoffFlow(contactId)
    viewModelScope.launch {
        val localCount = withContext(Dispatchers.IO) {
            messageDao.countOlderThan(contactId, cutoffFlow.value)
        }
        // Older local messages exist, so only the cutoff moves back one CHAT_WINDOW_MS and the
        // limit rises by 50, capped at MAX_CHAT_DISPLAY_LIMIT, with no server call.
        if (localCount > 0) {
            cutoffFlow.update { it - CHAT_WINDOW_MS }
            val limitFlow = getDisplayLimitFlow(contactId)
            limitFlow.update { (it + 50).coerceAtMost(MAX_CHAT_DISPLAY_LIMIT) }
            return@launch
        }
        loadOlderMessagesFromServer(contactId)
    }
}
