package com.pellavio.app.ui

/**
 * Löscht alle Nachrichten einer Chat-ID aus Room.
 */
    suspend fun MainViewModel.clearChatMessages(chatId: String) {
        // Erst lokal löschen
        messageDao.clearMessagesForChat(chatId)
        // Dann serverseitig als "bereinigt" markieren.
        try {
            // A chat ID found in the group table counts as a group chat; any other ID is cleared
            // as a direct chat.
            val isGroupChat = groupDao.getGroupById(chatId) != null
            if (isGroupChat) {
                apiService.clearGroupChatMessagesOnServer(chatId)
            } else {
                apiService.clearChatMessagesOnServer(chatId)
            }
        } catch (e: Exception) {
            // Kein kritischer Fehler - lokale Löschung ist bereits erfolgt.
            timber.log.Timber.tag("Chat").e(e, "Serverseitiger Cleared-Marker fehlgeschlagen für $chatId")
        }
    }
