package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import kotlinx.coroutines.flow.first

/**
 * Stellt den Private Key aus einem Key-Backup wieder her. Wird nach
 * erfolgreicher Geräte-Verifikation aufgerufen.
 */
internal suspend fun MainViewModel.restoreKeyBackupIfPresent(keyBackupBlob: String, password: String) {
    try {
        val restoredPublicKey = CryptoManager.decryptAndLoadKeyBackup(password, keyBackupBlob)

        // Null means decryption failed; return before any server call.
        if (restoredPublicKey == null) {
            timber.log.Timber.tag("LETHE_KEYS").w("Key-Backup Entschlüsselung fehlgeschlagen (falsches Passwort?)")
            _statusMessage.value = "Schlüssel-Wiederherstellung fehlgeschlagen – Passwort falsch? Ältere Nachrichten bleiben evtl. unlesbar."
            return
        }
        // The signed-in user takes the restored pair, so that the rotation after it keeps that pair.
        _currentUser.value = _currentUser.value?.copy(publicKey = restoredPublicKey, privateKey = CryptoManager.exportSoftPrivateKey())

        // Wiederhergestellter Public Key wird mit dem auf dem Server registrierten
        // verglichen; bei Abweichung wird der Nutzer informiert.
        val serverPublicKey = try {
            // A failed request yields null, which skips the comparison below.
            apiService.getMe().body()?.publicKey
        } catch (e: Exception) { null }

        // Keys of 100 characters or fewer are not compared; a mismatch only warns, restore
        // continues.
        if (serverPublicKey != null && serverPublicKey.length > 100 && serverPublicKey != restoredPublicKey) {
            timber.log.Timber.tag("LETHE_KEYS").w("Wiederhergestellter Key weicht vom Server-Key ab – Kontakte werden neu verschlüsselt")
            _statusMessage.value = "Hinweis: Dein wiederhergestellter Schlüssel unterscheidet sich vom zuletzt registrierten. Deine Kontakte erhalten deinen Schlüssel neu."
        } else {
            timber.log.Timber.tag("LETHE_KEYS").d("Key-Backup nach Geräte-Verifikation wiederhergestellt (stimmt mit Server-Key überein)")
        }

        // Key auf Server nachregistrieren, damit er mit dem lokal wiederhergestellten übereinstimmt
        try {
            // Sent even when the keys match; a failed upload is ignored.
            apiService.updateEcdhKey(com.pellavio.app.data.network.EcdhKeyUpdateRequest(publicKey = restoredPublicKey, isRotation = false))
        } catch (e: Exception) { /* Nicht kritisch */ }

        // Private Key NICHT hier im RAM halten!
        CryptoManager.clearSecrets()

        // Session-Cache mit aktuellen Kontakt-Keys auffüllen
        try {
            // first() reads the current contact list once, not later updates.
            val contacts = contactDao.getAllContacts().first()
            contacts.forEach { contact ->
                if (contact.publicKey.length > 100) CryptoManager.deriveSharedSecret(contact.userId, contact.publicKey)
            }
        } catch (e: Exception) { /* kein kritischer Fehler */ }
    } catch (e: Exception) {
        // Only logged; the caller gets no status message from here.
        timber.log.Timber.tag("LETHE_KEYS").e("Key-Restore fehlgeschlagen: ${e.message}")
    }
}
