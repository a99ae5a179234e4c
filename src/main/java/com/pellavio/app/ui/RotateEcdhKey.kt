/*
 * Rotates the user's ECDH key. It first tries to decrypt recent "v2:" messages from each contact
 * that has a shared secret, then gets the key pair and uploads its public key, asking the server
 * to notify contacts. On success it clears the cached shared secrets and derives them again from
 * each contact's public key. Results reach onResult on the Main dispatcher, with an empty message
 * on success.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.EcdhKeyUpdateRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import timber.log.Timber

suspend fun MainViewModel.rotateEcdhKey(onResult: (Boolean, String) -> Unit) {
    try {
        // Without a current user it reports failure and returns before any crypto or network work.
        val user = _currentUser.value ?: return withContext(Dispatchers.Main) {
            onResult(
                false,
                "Nicht eingeloggt"
            )
        }

        // Vor der Rotation die letzten Nachrichten jedes Chats mit Shared Secret
        // entschlüsseln; das Ergebnis wird nicht ausgewertet.
        try {
            // Errors in this pre-rotation pass are only logged, so a failure here never stops the
            // rotation.
            val contacts = contactDao.getAllContacts().first()
            for (contact in contacts) {
                // Prüfe ob wir einen Shared Secret haben
                if (!CryptoManager.hasSharedSecret(contact.userId)) continue
                // Versuche die letzten 50 Nachrichten entschlüsseln
                val messages = messageDao.getRecentMessagesForChat(contact.userId, 50)
                for (msg in messages) {
                    val content = msg.content
                    // Only non-null content with the "v2:" prefix is tried. For example, "v2:abc"
                    // is decrypted and a plain "hello" is skipped.
                    if (content == null || !content.startsWith("v2:")) continue
                    // Entschlüsseln probieren
                    CryptoManager.decryptBestEffort(contact.userId, content)
                }
            }
        } catch (e: Exception) {
            Timber.tag("KeyRotation").w("Nachrichten-Verifikation fehlgeschlagen: ${e.message}")
            // Trotzdem weitermachen
        }

        // The public key returned here, derived with the user's privateKey, is the value sent to
        // the server.
        val pubKey = CryptoManager.ensureKeyPair(context, user.privateKey)

        val response = apiService.updateEcdhKey(
            EcdhKeyUpdateRequest(ecdhPublicKey = pubKey, notifyContacts = true)
        )
        // Cached secrets are cleared only after the server accepts the key, so a failed upload
        // leaves the old secrets in place.
        if (response.isSuccessful) {
            // Nach erfolgreicher Rotation: Secrets mit neuem Key neu ableiten
            CryptoManager.clearSecrets()
            // Secrets sofort neu aufbauen
            try {
                val contacts = contactDao.getAllContacts().first()
                for (contact in contacts) {
                    // Keys of 100 characters or fewer are skipped. A 64-character key gets no
                    // secret and a 130-character key does.
                    if (contact.publicKey.length > 100) {
                        CryptoManager.deriveSharedSecret(contact.userId, contact.publicKey)
                    }
                }
            } catch (e: Exception) {
                Timber.tag("KeyRotation").w("Secret-Cache Rebuild fehlgeschlagen: ${e.message}")
            }
            Timber.tag("KeyRotation").i("Schlüssel-Rotation abgeschlossen. Kontakte benachrichtigt.")
            withContext(Dispatchers.Main) { onResult(true, "") }
        } else {
            // The server's error body text is passed through, with a fixed fallback if the body is
            // missing.
            val error = response.errorBody()?.string() ?: "Unbekannter Fehler"
            withContext(Dispatchers.Main) { onResult(false, error) }
        }
    } catch (e: Exception) {
        Timber.tag("KeyRotation").e("rotateEcdhKey fehlgeschlagen: ${e.message}")
        // Exceptions from key setup or the API call end here and are reported as failure with the
        // exception message.
        withContext(Dispatchers.Main) { onResult(false, e.message ?: "Netzwerkfehler") }
    }
}
