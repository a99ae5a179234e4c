/*
 * Restores the server's key backup at login: it decrypts the blob with the password, loads it, and
 * puts the returned public key and the exported private key into a copy of the user, which becomes
 * current.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.UserEntity
import timber.log.Timber

/**
 * Stellt beim Login das serverseitig gespeicherte Key-Backup automatisch wieder her
 * und übernimmt die geladenen Schlüssel in den Benutzer.
 */
internal suspend fun MainViewModel.restoreKeyBackupAtLogin(
    password: String, newUser: UserEntity, willSwitchProfile: Boolean
) {
    try {
        val backupResponse = apiService.getKeyBackup()
        val encryptedBlob = backupResponse.body()?.encryptedBlob
        // Returns without changes on an unsuccessful response or a blank blob.
        if (!backupResponse.isSuccessful || encryptedBlob.isNullOrBlank()) return

        val existingKey = CryptoManager.decryptAndLoadKeyBackup(password, encryptedBlob) ?: return
        val medPriv = CryptoManager.exportSoftPrivateKey()
        val restoredUser = newUser.copy(
            publicKey = existingKey,
            privateKey = medPriv
        )

        // Skips the database write when a profile switch follows, but the current user is still
        // updated.
        if (!willSwitchProfile) {
            userDao.insertUser(restoredUser)
        }
        _currentUser.value = restoredUser

        Timber.tag("LETHE_KEYS").i(
            "Key-Backup bei Login automatisch wiederhergestellt (pub=${existingKey.take(20)}…)"
        )
    } catch (e: Exception) {
        Timber.tag("LETHE_KEYS").w("Auto-Key-Restore fehlgeschlagen: ${e.message}")
    }
}
