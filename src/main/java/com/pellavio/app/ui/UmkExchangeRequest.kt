package com.pellavio.app.ui

import android.util.Base64

import com.pellavio.app.data.crypto.CryptoManager

import timber.log.Timber

/** UMK-Exchange Request empfangen → Partner-UMK speichern + Response senden (privat) */
internal suspend fun MainViewModel.umkExchangeRequest(senderId: String, encryptedUmk: String) {
    try {
        val decrypted = CryptoManager.decrypt(senderId, encryptedUmk)
        if (!decrypted.startsWith("v2:") && !decrypted.startsWith("[")) {
            val partnerUmkBytes = Base64.decode(decrypted, Base64.NO_WRAP)
            if (partnerUmkBytes.size == 32) {
                CryptoManager.registerPartnerUmk(senderId, partnerUmkBytes)
                saveConversationKeysToPrefs()
                savePartnerUmksToPrefs()
                Timber.tag("LETHE_UMK").i("UMK-Exchange von $senderId: Conversation Key abgeleitet.")
                // Eigene UMK zurücksenden — privat-verschlüsselt an denjenigen, der die Anfrage schickte
                val myUmkBytes = CryptoManager.getUmkBytes() ?: return
                val myUmkB64 = Base64.encodeToString(myUmkBytes, Base64.NO_WRAP)
                // Nur verschlüsselt senden: unverändertes Ergebnis heißt, es gab keine Verschlüsselung
                val encrypted = CryptoManager.encrypt(senderId, myUmkB64)
                if (encrypted == myUmkB64) return
                webSocketManager.sendMessage("umk_exchange_response", senderId,
                    mapOf("encrypted_umk" to encrypted))
                // Mit dem Conversation Key die alten v2-Nachrichten des Chats auf v3 umschlüsseln
                reencryptLegacyMessages(senderId)
            }
        }
        // "v2:"- oder "["-Ergebnis: keine UMK enthalten → ignorieren
    } catch (e: Exception) {
        Timber.tag("LETHE_UMK").w("umk_exchange Verarbeitung fehlgeschlagen: ${e.message}")
    }
}
