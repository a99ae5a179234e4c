package com.pellavio.app.ui

suspend fun MainViewModel.markChatsReadOnForeground(activeChatId: String, myId: String) {
        // Marks both direct and group messages of the active chat as read.
        messageDao.markAllRead(activeChatId, myId)
        messageDao.markGroupMessagesRead(activeChatId, myId)
    }
