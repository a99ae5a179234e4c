/*
 * Turns a message's media URL into a string a player can open. Plain media is passed through
 * unchanged. Encrypted audio goes through MediaCache with a decryptor that uses the conversation
 * key for direct chats or the sender's key for groups.
 */
package com.pellavio.app

import android.util.Base64
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.GroupSenderKeyDao

/**
 * Source de lecture pour un média audio (URL distante ou fichier local déchiffré).
 */
suspend fun resolveVoicePlaybackSource(
    mediaCache: MediaCache,
    groupSenderKeyDao: GroupSenderKeyDao,
    mediaUrl: String,
    mediaType: String,
    chatId: String,
    isGroup: Boolean,
    senderId: String,
): String {
    // Any type other than audio_e2ee, or a blank URL, returns the input untouched.
    if (mediaType != "audio_e2ee" || mediaUrl.isBlank()) return mediaUrl
    val f = mediaCache.getDecryptedForChat(mediaUrl, chatId, "audio", "m4a") { bytes ->
        if (!isGroup) {
            CryptoManager.decryptBytesWithConversationKey(chatId, bytes)
        } else {
            // With no stored key for this group and sender, the decryptor returns null instead of
            // throwing.
            val row = groupSenderKeyDao.getKey(chatId, senderId) ?: return@getDecryptedForChat null
            val key = Base64.decode(row.keyBase64, Base64.NO_WRAP)
            CryptoManager.decryptBytesWithSenderKey(key, bytes)
        }
    }
    // An empty string, not the original URL, tells the caller nothing playable was produced.
    return if (f != null) "file://${f.absolutePath}" else ""
}
