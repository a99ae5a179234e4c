/*
 * Marks the message locally first, then tells the server, ignoring network failures.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.markDeliveredAsNotification(messageId: String) {
        messageDao.markDeliveredAsNotification(messageId)
        try { apiService.markMessageNotified(messageId) } catch (e: Exception) { /* best effort */ }
    }
