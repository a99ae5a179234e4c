/*
 * Starts an instance backup, waits four seconds, then refreshes instances; any exception is
 * ignored.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.backupInstanceTask(id: String) {
    try {
        // Without a stored token it returns before making any request.
        val token = tokenManager.getToken() ?: return
        apiService.startBackupInstance("Bearer $token", id)
        delay(4_000)
        refreshInstances()
    } catch (_: Exception) { /* non-fatal */ }
}
