package com.pellavio.app.ui

/** Lädt alle noch nicht gesicherten Textnachrichten nachträglich ins Backup hoch; der Fortschritt steht in `_chatBackupProgress`, am Ende immer -1. */
internal suspend fun MainViewModel.startChatBackupBackfill() {
    try {
        val unbacked = messageDao.getUnbackedUpTextMessages()
        // Returning here still runs the finally block, so progress ends at -1.
        if (unbacked.isEmpty()) {
            return
        }
        _chatBackupProgress.value = 0f
        val total = unbacked.size
        unbacked.forEachIndexed { index, entity ->
            if (!_userPrefs.value.chatBackupEnabled) return // zwischendurch ausgeschaltet
            val isGroup = groupDao.getGroupById(entity.chatId) != null
            val ok = backupPlaintextNow(entity.messageId, entity.content.orEmpty(), if (isGroup) entity.chatId else null)
            // Progress advances even when an upload fails; with 3 messages it goes 0.33, 0.67,
            // 1.0.
            _chatBackupProgress.value = (index + 1).toFloat() / total
            // Only successful uploads are followed by the pause.
            if (ok) kotlinx.coroutines.delay(600)
        }
    } finally {
        _chatBackupProgress.value = -1f
    }
}
