/*
 * Builds and sends a key_sync_response for a web session. It ensures the device key pair and
 * exports the UMK, optional group sender keys and partner UMKs. It encrypts them together against
 * webSessionPub and sends the result over the WebSocket. Group keys and partner UMKs each become
 * null when empty or unreadable, so the sync can go ahead without them. Any other failure is only
 * logged, and nothing is sent.
 */
package com.pellavio.app.ui

import com.google.gson.JsonObject
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.UserEntity
import timber.log.Timber

internal suspend fun MainViewModel.sendKeySyncResponse(user: UserEntity, webSessionPub: String) {
    try {
        val androidPub = CryptoManager.ensureKeyPair(context, user.privateKey)
        val umk = CryptoManager.exportUmkBase64()
        val groupKeysJson = try {
            val all = groupSenderKeyDao.getAllKeys()
            if (all.isEmpty()) null else {
                val byGroup = all.groupBy { it.groupId }
                // The JSON is nested as groupId to an object of ownerId to keyBase64, for example
                // {"g1":{"u1":"k1","u2":"k2"}}. If an ownerId repeats within a group, the last key
                // wins.
                JsonObject().apply {
                    byGroup.forEach { (groupId, entries) ->
                        add(groupId, JsonObject().apply { entries.forEach { addProperty(it.ownerId, it.keyBase64) } })
                    }
                }.toString()
            }
        } catch (e: Exception) { Timber.tag("LETHE_KEY_SYNC").w("Gruppen-Keys für Sync nicht ladbar: ${e.message}"); null }
        val partnerUmksJson = try {
            val partnerUmksMap = CryptoManager.exportPartnerUmks()
            if (partnerUmksMap.isEmpty()) null else {
                JsonObject().apply {
                    // This builds a flat JSON object of peerId to umkB64, for example {"p1":"m1"}.
                    partnerUmksMap.forEach { (peerId, umkB64) -> addProperty(peerId, umkB64) }
                }.toString()
            }
        } catch (e: Exception) { Timber.tag("LETHE_KEY_SYNC").w("Partner-UMKs für Sync nicht ladbar: ${e.message}"); null }
        val payload = CryptoManager.encryptKeySyncPayload(webSessionPub, androidPub, umk, groupKeysJson, partnerUmksJson)
        // A null result means encryption failed. Returning here means no response is sent.
        if (payload == null) { Timber.tag("LETHE_KEY_SYNC").e("encryptKeySyncPayload fehlgeschlagen"); return }
        // The ciphertext is addressed to user.userId, and android_pub is sent unencrypted next to
        // it.
        webSocketManager.sendRaw(mapOf(
            "type" to "key_sync_response",
            "receiver_id" to user.userId,
            "payload" to mapOf("encrypted_sync_key" to payload, "android_pub" to androidPub)
        ))
        Timber.tag("LETHE_KEY_SYNC").i("key_sync_response gesendet an WebChat")
    } catch (e: Exception) { Timber.tag("LETHE_KEY_SYNC").e("key_sync_response Fehler: ${e.message}") }
}
