package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import timber.log.Timber

/**
 * Stößt einen Cloud-Key-Backup an, wenn noch keiner vorhanden ist oder das Gerät soft-enrolled ist (Re-Backup).
 */
internal suspend fun MainViewModel.maybeDeferredKeyBackup(pw: String?) {
    try {
        val resp = apiService.getKeyBackup()
        // A failed request or a blank blob counts as no backup.
        val hasBackup = resp.isSuccessful && !resp.body()?.encryptedBlob.isNullOrBlank()
        val isSoft = CryptoManager.exportSoftPrivateKey() != null
        // Soft-enrolled devices back up again even when a backup exists.
        if (hasBackup && !isSoft) return

        backupKeys(pw, true) { success, msg ->
            Timber.tag("LETHE_KEYS").d("Deferred-Backup nach 10 Nachrichten: $success – $msg")
        }
    } catch (_: Exception) {
        // Fehler still ignorieren – kein UI-Feedback
    }
}
