/*
 * Sets the backup info only when the server returns a non-blank encrypted blob, and otherwise, or
 * on any exception, the previous value stays.
 */
package com.pellavio.app.ui

// ── Schlüssel-Backup ───────────────────────────────────────────────────────

suspend fun MainViewModel.loadKeyBackupInfo() {
    try {
        val response = apiService.getKeyBackup()
        val blob = response.body()?.encryptedBlob
        if (response.isSuccessful && !blob.isNullOrBlank()) {
            _keyBackupInfo.value = KeyBackupInfo(0L, false, false)
        }
    } catch (_: Exception) {
        // stiller Fehlschlag
    }
}
