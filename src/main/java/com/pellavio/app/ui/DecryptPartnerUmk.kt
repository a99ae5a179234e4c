package com.pellavio.app.ui

import android.util.Base64

import com.pellavio.app.data.crypto.CryptoManager

import timber.log.Timber

/**
 * Entschlüsselt die UMK des Partners mit dem gemeinsamen Schlüssel.
 * Fehlt der gemeinsame Schlüssel, wird er aus dem Public Key des Kontakts abgeleitet.
 *
 * @param partnerId   ID des Partners, unter der der gemeinsame Schlüssel abgelegt ist.
 * @return die entschlüsselte UMK oder null, wenn sie nicht entschlüsselt werden konnte.
 */
internal suspend fun MainViewModel.decryptPartnerUmk(
    partnerId: String,
    encUmk: String
): ByteArray? {
    return try {
        // The secret is derived only when none is stored yet; later calls reuse it.
        if (!CryptoManager.hasSharedSecret(partnerId)) {
            val contact = contactDao.getContactById(partnerId) ?: return null
            // Public keys of 100 characters or fewer are rejected as unusable, so no shared secret
            // is derived from them.
            if (contact.publicKey.length <= 100) return null
            CryptoManager.deriveSharedSecret(partnerId, contact.publicKey)
        }
        val decrypted = CryptoManager.decrypt(partnerId, encUmk)
        // Platzhaltertext oder unveränderter Input bedeutet: Entschlüsselung fehlgeschlagen
        if (decrypted.startsWith("[🔐") || decrypted == encUmk) return null
        // Invalid Base64 throws, which the catch below turns into null.
        Base64.decode(decrypted, Base64.NO_WRAP)
    } catch (e: Exception) {
        Timber.tag("LETHE_UMK").e("decryptPartnerUmk Fehler: ${e.message}")
        null
    }
}
