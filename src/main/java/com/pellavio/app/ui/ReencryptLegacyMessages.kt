package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.ReencryptItem
import com.pellavio.app.data.network.ReencryptRequest
import timber.log.Timber

/**
 * Re-Encryption: Decrypt v2 messages and re-encrypt them with the conversation key (v3).
 *
 * Behavior:
 *  - Scans up to 200 recent messages for the contact
 *  - Filters for v2 ciphertexts ("v2:" prefix)
 *  - Limits to 50 per call
 *  - Decrypt failures are silently skipped
 *  - Successfully re-encrypted messages are pushed to server; the local rows get the readable text
 */
internal suspend fun MainViewModel.reencryptLegacyMessages(contactId: String) {
    try {
        val recent = messageDao.getRecentMessagesForChat(contactId, 200)

        val v2Messages = recent.filter { message ->
            val content = message.content
            content != null && content.startsWith("v2:")
        }

        if (v2Messages.isEmpty()) {
            return
        }

        val reencryptItems = mutableListOf<ReencryptItem>()
        val readable = mutableListOf<com.pellavio.app.data.local.MessageEntity>()

        // At most 50 v2 messages are handled per call; the remaining ones are left for a later
        // call.
        for (entity in v2Messages.take(50)) {
            val blob = entity.content ?: continue

            val plaintext = try {
                CryptoManager.decrypt(contactId, blob)
            } catch (e: Exception) {
                // Decryption failed: skip this message and try the rest
                continue
            }

            // Placeholder text, or output identical to the input, is never stored as new
            // conversation-key ciphertext.
            if (plaintext.startsWith("[🔐") || plaintext == blob) continue

            val newBlob = CryptoManager.encryptWithConversationKey(contactId, plaintext)
                ?: continue
            // Messages without a server id cannot be named in the request or the local update, so
            // they stay v2.
            val serverId = entity.messageId ?: continue

            reencryptItems.add(ReencryptItem(serverId, newBlob))
            readable += entity.copy(content = plaintext)
        }

        if (reencryptItems.isEmpty()) return

        // Local rows are edited only after this call returns without throwing.
        apiService.reencryptMessages(ReencryptRequest(items = reencryptItems))

        for (entity in readable) messageDao.insertMessage(entity)

        Timber.tag("LETHE_UMK").i("Re-Encryption: ${reencryptItems.size} Nachrichten v2→v3 (contactId=$contactId)")
    } catch (e: Exception) {
        Timber.tag("LETHE_UMK").e("reencryptLegacyMessages Fehler: ${e.message}")
    }
}
