package com.pellavio.app.ui

import timber.log.Timber

/**
 * Mediensturm-Schutz: Enthält der Chat seit [cutoffNow] mehr als
 * [MainViewModel.MEDIA_HEAVY_THRESHOLD] Mediennachrichten, wird das Anzeige-Limit
 * auf [MainViewModel.MEDIA_HEAVY_CHAT_DISPLAY_LIMIT] reduziert.
 */
internal suspend fun MainViewModel.checkMediaHeavyChat(contactId: String, cutoffNow: Long) {
    // A failed count is treated as 0, which leaves the limit unchanged.
    val rcCount = runCatching { messageDao.countMediaSince(contactId, cutoffNow) }.getOrDefault(0)
    if (rcCount > MEDIA_HEAVY_THRESHOLD) {
        // This only lowers the limit. Nothing here raises it again.
        getDisplayLimitFlow(contactId).value =
            MEDIA_HEAVY_CHAT_DISPLAY_LIMIT
        Timber.tag("Chat").d("onChatOpened($contactId): $rcCount Medien in 3 Tagen → Anzeige-Limit auf $MEDIA_HEAVY_CHAT_DISPLAY_LIMIT reduziert")
    }
}
