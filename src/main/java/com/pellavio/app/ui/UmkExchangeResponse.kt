/*
 * Handles a partner's UMK-exchange reply: decrypts it with the contact's key, registers the
 * partner UMK, saves keys, and re-encrypts the chat's old v2 messages; unlike the request handler,
 * nothing is sent back.
 */
package com.pellavio.app.ui

import android.util.Base64

import com.pellavio.app.data.crypto.CryptoManager

import timber.log.Timber

/** UMK-Exchange Response empfangen → Partner-UMK speichern (privat) */
internal suspend fun MainViewModel.umkExchangeResponse(senderId: String, encryptedUmk: String) {
    try {
        val decrypted = CryptoManager.decrypt(senderId, encryptedUmk)
        // Results starting with "v2:" or "[" hold no UMK and are ignored; other payloads must
        // Base64-decode to exactly 32 bytes.
        if (!decrypted.startsWith("v2:") && !decrypted.startsWith("[")) {
            val partnerUmkBytes = Base64.decode(decrypted, Base64.NO_WRAP)
            if (partnerUmkBytes.size == 32) {
                CryptoManager.registerPartnerUmk(senderId, partnerUmkBytes)
                saveConversationKeysToPrefs()
                savePartnerUmksToPrefs()
                // Mit dem Conversation Key die alten v2-Nachrichten des Chats auf v3 umschlüsseln
                reencryptLegacyMessages(senderId)
                Timber.tag("LETHE_UMK").i("UMK-Exchange-Response von $senderId: Conversation Key abgeleitet.")
            }
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_UMK").w("umk_exchange_response Verarbeitung fehlgeschlagen: ${e.message}")
    }
}
