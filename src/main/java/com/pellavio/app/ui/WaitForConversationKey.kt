package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import kotlinx.coroutines.delay

/** Warten bis der Konversations-Schlüssel für diesen Kontakt vorhanden ist. */
private suspend fun MainViewModel.waitForConversationKey(contactId: String) {
    // Polls every 100 ms with no time limit; only cancellation stops it.
    while (!CryptoManager.hasConversationKey(contactId)) {
        delay(100)
    }
}
