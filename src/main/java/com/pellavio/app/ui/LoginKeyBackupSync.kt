package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Erstellt nach dem Login automatisch ein Key-Backup, wenn auf dem Server keines
 * liegt oder ein lokaler Schlüssel vorhanden ist.
 */
internal suspend fun MainViewModel.syncKeyBackupAfterLogin(password: String) {
    // Waits three seconds before asking the server for its backup.
    delay(3000)
    try {
        val backupCheckResponse = apiService.getKeyBackup()
        val serverHasBackup = backupCheckResponse.isSuccessful &&
                !backupCheckResponse.body()?.encryptedBlob.isNullOrBlank()
        val hasLocalKey = CryptoManager.exportSoftPrivateKey() != null

        // Backs up when the server has none, and also whenever a soft private key can be exported
        // locally, even if a backup exists.
        if (!serverHasBackup || hasLocalKey) {
            withContext(Dispatchers.IO) {
                backupKeysFlow(password, true) { success, msg ->
                    Timber.tag("LETHE_KEYS").d("Auto-Backup nach Login: $success – $msg")
                }
            }
        }
    } catch (e: Exception) {
        // Fehler beim automatischen Backup werden ignoriert
    }
}
