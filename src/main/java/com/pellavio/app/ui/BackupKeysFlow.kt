/*
 * Encrypts the key for backup with the passphrase and uploads the resulting blob. If the public
 * key returned with it differs from the stored user's key, it also sends that key to the server
 * and saves the updated user locally. Every callback reporting a result runs inside
 * withContext(Dispatchers.Main). Any exception thrown along the way ends in a failure callback
 * carrying its message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.EcdhKeyUpdateRequest
import com.pellavio.app.data.network.KeyBackupUploadRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun MainViewModel.backupKeysFlow(
    passphrase: String,
    automatic: Boolean,
    onResult: (success: Boolean, message: String?) -> Unit
) {
    try {
        val encrypted = CryptoManager.encryptKeyForBackup(passphrase)
        // A null result means no backup can be built, so backupKeysNoPairResult reports it and
        // nothing is uploaded.
        if (encrypted == null) {
            withContext(Dispatchers.Main) {
                backupKeysNoPairResult(onResult)
            }
            return
        }

        val (encryptedKey, publicKey) = encrypted

        // Upload verschlüsselten Backup-Blob an den Server
        val response = apiService.uploadKeyBackup(
            KeyBackupUploadRequest(encryptedKey = encryptedKey)
        )
        // A non-2xx status stops the flow before any key update or backup record, and the HTTP
        // code goes into the message.
        if (!response.isSuccessful) {
            withContext(Dispatchers.Main) {
                onResult(false, "Upload fehlgeschlagen (HTTP ${response.code()}).")
            }
            return
        }

        // Falls ein neuer ECDH-Schlüssel generiert wurde: neuen Public Key
        // an den Server hochladen und lokalen Nutzer-Datensatz aktualisieren.
        val currentLocalUser = _currentUser.value
        // Runs only when a user is loaded and the key changed. Failures in this block are only
        // logged, so the backup still ends as successful.
        if (currentLocalUser != null && publicKey != currentLocalUser.publicKey) {
            try {
                apiService.updateEcdhKey(
                    EcdhKeyUpdateRequest(
                        ecdhPublicKey = publicKey,
                        isHardware = true
                    )
                )
                val softPrivate = CryptoManager.exportSoftPrivateKey()
                // If no soft private key can be exported, the stored private key is kept.
                val updated = currentLocalUser.copy(
                    publicKey = publicKey,
                    privateKey = softPrivate ?: currentLocalUser.privateKey
                )
                userDao.insertUser(updated)
                _currentUser.value = updated
            } catch (e: Exception) {
                Timber.tag("KeyBackup").w(
                    "Public Key Upload nach Backup fehlgeschlagen: ${e.message}"
                )
            }
        }

        // Reached only after a successful upload.
        recordKeyBackupInfo(automatic)

        withContext(Dispatchers.Main) {
            onResult(true, "Schlüssel-Backup erfolgreich gespeichert.")
        }
    } catch (e: Exception) {
        Timber.tag("KeyBackup").e("backupKeys fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) {
            onResult(false, "Backup-Fehler: ${e.message}")
        }
    }
}
