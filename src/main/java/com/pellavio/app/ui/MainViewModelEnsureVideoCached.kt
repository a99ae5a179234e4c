package com.pellavio.app.ui

internal suspend fun MainViewModel.ensureVideoCached(url: String, chatId: String) {
    // Video herunterladen, falls es noch nicht im Cache des Chats liegt
    try {
        if (!mediaCache.isCachedForChat(url, chatId, "video")) {
            // Only the download matters; the result is discarded and failures ignored.
            mediaCache.getForChat(url, chatId, "video")
        }
    } catch (_: Exception) {}
}
