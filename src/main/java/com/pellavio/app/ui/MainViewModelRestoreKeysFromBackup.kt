/*
 * Restores the user's keys from a passphrase-encrypted backup on the server, and reports the
 * outcome through onResult on the main dispatcher. The backup is fetched, decrypted by
 * CryptoManager, written to Room and _currentUser, and re-uploaded with force. Cached secrets are
 * then cleared and re-derived for each contact. An HTTP error, an empty blob or a failed
 * decryption each send one false result and return. A failed re-upload or rebuild is only logged.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.EcdhKeyUpdateRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun MainViewModel.restoreKeysFromBackup(
    passphrase: String,
    onResult: (Boolean, String) -> Unit
) {
    try {
        // Backup vom Server laden
        val backupResponse = apiService.getKeyBackup()
        // A 404 gets its own message. Any other failing code is reported by number, so 500 gives
        // "Server-Fehler: 500".
        if (!backupResponse.isSuccessful) {
            withContext(Dispatchers.Main) {
                val msg = if (backupResponse.code() == 404) "Kein Backup auf dem Server gefunden"
                          else "Server-Fehler: ${backupResponse.code()}"
                onResult(false, msg)
            }
            return
        }

        val encryptedBlob = backupResponse.body()?.encryptedBlob
        // A missing body, a null blob and a whitespace-only blob all end here.
        if (encryptedBlob.isNullOrBlank()) {
            withContext(Dispatchers.Main) { onResult(false, "Backup ist leer") }
            return
        }

        // Backup mit Passphrase entschlüsseln
        val backupMaterial = CryptoManager.decryptAndLoadKeyBackup(passphrase, encryptedBlob)
        // Null stands for both a wrong passphrase and a damaged blob, so the caller gets one
        // message for both.
        if (backupMaterial == null) {
            withContext(Dispatchers.Main) {
                onResult(false, "Falsche Passphrase oder Backup beschädigt")
            }
            return
        }

        // Keys in Room persistieren
        val user = _currentUser.value
        // With no user loaded, Room is not written, but the upload and secret rebuild still run.
        if (user != null) {
            val pqExport = CryptoManager.exportSoftPrivateKey()
            val updatedUser = user.copy(
                publicKey  = backupMaterial,
                privateKey = pqExport ?: user.privateKey
            )
            userDao.insertUser(updatedUser)
            _currentUser.value = updatedUser
        }

        // Öffentlichen Schlüssel auf dem Server aktualisieren (force=true).
        try {
            // This has its own catch, so a failed upload is logged and the restore still reports
            // success.
            apiService.updateEcdhKey(EcdhKeyUpdateRequest(backupMaterial, force = true))
        } catch (ex: Exception) {
            Timber.tag("KeyBackup").w("Public Key Re-Upload fehlgeschlagen: ${ex.message}")
        }

        // Gecachte Shared Secrets löschen
        CryptoManager.clearSecrets()

        // Mit neuen Keys alle bekannten Kontaktschlüssel neu ableiten
        try {
            // Secrets were cleared just above, so each one is rebuilt from the restored keys.
            // first() takes one snapshot of the contacts flow.
            val contacts = contactDao.getAllContacts().first()
            contacts.forEach { contact ->
                if (contact.publicKey.length > 100) {
                    // Contacts whose publicKey is 100 characters or shorter are skipped.
                    CryptoManager.deriveSharedSecret(contact.userId, contact.publicKey)
                }
            }
        } catch (ex: Exception) {
            Timber.tag("KeyBackup").w("Secret-Cache Rebuild fehlgeschlagen: ${ex.message}")
        }

        withContext(Dispatchers.Main) { onResult(true, "Schlüssel erfolgreich wiederhergestellt — bitte App neu starten um alle Keys zu laden.") }

    } catch (e: Exception) {
        // This catches failures from the backup fetch, decryption, the Room insert and
        // clearSecrets.
        Timber.tag("KeyBackup").e("restoreKeysFromBackup fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) {
            onResult(false, "Fehler: ${e.message}")
        }
    }
}
