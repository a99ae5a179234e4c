package com.pellavio.app.ui

import kotlinx.coroutines.flow.update

/**
 * Sendet einen fehlgeschlagenen Upload erneut (entfernt vorher den Placeholder).
 */
suspend fun MainViewModel.retryUploadJob(
    clientId: String,
    pending: MainViewModel.PendingUpload
) {
    // Clear the placeholder row and all progress and failure state for this clientId first, so no
    // stale entry remains beside the resend.
    messageDao.deleteMessageByClientId(clientId)
    _imageUploadProgress.update { it - clientId }
    _videoUploadProgress.update { it - clientId }
    _failedUploads.update { it - clientId }
    // Mehrere Bilder gemeinsam neu senden, einzelne Bilder ueber sendImageMessageSuspend.
    // Alle anderen Uploads requeuen die URI
    if (pending.mediaType == "multi_image") {
        runMultiImageUploadJob(pending.uris, java.util.UUID.randomUUID().toString(), pending.chatId, pending.isGroup, null, null, null, null)
    } else if (pending.mediaType == "image") {
        sendImageMessageSuspend(pending.chatId, pending.uri, pending.isGroup)
    } else {
        sendMediaMessage(pending.chatId, pending.uri, pending.mediaType)
    }
}
