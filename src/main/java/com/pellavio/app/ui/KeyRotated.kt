package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager

import timber.log.Timber

/** Server-signalisierter Key-Wechsel eines Kontakts → Shared-Secret neu ableiten */
internal suspend fun MainViewModel.keyRotated(userId: String, newPublicKey: String) {
    // Key in DB aktualisieren
    val existing = contactDao.getContactById(userId)
    if (existing != null && existing.publicKey != newPublicKey) {
        contactDao.updateContact(existing.copy(publicKey = newPublicKey))
    }
    CryptoManager.clearSecretForContact(userId)
    // Sofort neu ableiten (falls der Key plausibel lang ist)
    if (newPublicKey.length > 100) {
        val ok = CryptoManager.forceRederiveSharedSecret(userId, newPublicKey)
        Timber.tag("LETHE_E2EE").i("key_rotated: Shared-Secret für $userId neu abgeleitet (ok=$ok).")
    } else {
        Timber.tag("LETHE_E2EE").w("key_rotated: Ungültiger ECDH-Key für $userId (length=${newPublicKey.length}) – Cache geleert, kein Secret ableitbar.")
    }
}
