/*
 * Re-sends stored outgoing text messages over the websocket, routing each one by whether its chat
 * ID names a known group. Group messages go through sendPendingGroupMessage, which uses the user's
 * own sender key when one is stored. One-to-one messages are encrypted for the recipient, with
 * extra web copies for the recipient and the sender when shared secrets exist. Every payload
 * reuses the stored client message ID and original timestamp. Nothing here changes a message's
 * delivery status after sending.
 */
package com.pellavio.app.ui

import android.util.Base64

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity

import kotlin.text.startsWith

import kotlinx.coroutines.launch

import timber.log.Timber

fun MainViewModel.retryPendingMessages() {
        viewModelScope.launch {
            val user = _currentUser.value ?: return@launch
            val pending = messageDao.getPendingOutgoingTextMessages(user.userId)
            if (pending.isEmpty()) return@launch

            Timber.tag("Chat").d("Sende ${pending.size} ausstehende Nachrichten erneut")
            for (msg in pending) {
                // Rows without a client message ID or content are skipped silently and stay as
                // they are in the database.
                val clientId = msg.clientMessageId ?: continue
                val text = msg.content ?: continue
                val targetId = msg.chatId
                // A chat ID that resolves to a group marks a group message
                val groupEntity = groupDao.getGroupById(targetId)
                if (groupEntity != null) {
                    sendPendingGroupMessage(msg, clientId, text, user)
                    Timber.tag("Chat").d("Pending-Gruppennachricht erneut gesendet: groupId=$targetId clientId=$clientId")
                } else {
                    // 1:1 chat
                    val contentBlob = CryptoManager.encryptUniversal(targetId, text)
                    // A v3 blob suppresses both web copies. Otherwise each copy depends on its own
                    // shared secret, so a payload can carry zero, one or two extra blobs.
                    val isV3 = contentBlob.startsWith("v3:")
                    val webBlob = if (!isV3 && CryptoManager.hasWebSharedSecret(targetId)) {
                        CryptoManager.encryptForWeb(targetId, text)
                    } else null
                    val selfBlob = if (!isV3 && CryptoManager.hasWebSharedSecret(user.userId)) {
                        CryptoManager.encryptForWeb(user.userId, text)
                    } else null
                    // The map's value type is non-null Any, which is why each optional field below
                    // is added only when present rather than put in as null.
                    val payload = mutableMapOf<String, Any>(
                        "content_blob" to contentBlob,
                        "media_type" to msg.mediaType,
                        "client_message_id" to clientId,
                        "sender_timestamp" to msg.timestamp
                    )
                    if (webBlob != null) payload["web_content_blob"] = webBlob
                    if (selfBlob != null) payload["self_content_blob"] = selfBlob
                    if (msg.replyToContent != null) payload["reply_to_content"] = msg.replyToContent
                    if (msg.replyToSenderId != null) payload["reply_to_sender_id"] = msg.replyToSenderId
                    if (msg.replyToMediaType != null) payload["reply_to_media_type"] = msg.replyToMediaType
                    // The call's result is not checked, so a failed send leaves the message
                    // pending for the next retry.
                    webSocketManager.sendMessage("message", targetId, payload)
                    Timber.tag("Chat").d("Pending-Nachricht erneut gesendet: chatId=$targetId clientId=$clientId")
                }
            }
        }
    }

/**
 * Sends one pending message of a group again as "group_message", under the user's own sender key
 * where there is one.
 */
internal suspend fun MainViewModel.sendPendingGroupMessage(msg: MessageEntity, clientId: String, text: String, user: UserEntity) {
        val targetId = msg.chatId
        // Only text that does not start with "/" is a candidate for encryption. For example,
        // "/roll" or an image entry goes out as stored, with is_e2ee false.
        val shouldEncryptText = msg.mediaType == "text" && !text.startsWith("/")
        var contentBlob = text
        var isE2eeGroup = false
        if (shouldEncryptText) {
            // The key is looked up by group and the user's own ID. Without one, the text is sent
            // as plain content and is_e2ee stays false.
            val groupKeyEntity = groupSenderKeyDao.getKey(targetId, user.userId)
            if (groupKeyEntity != null) {
                // The stored key is Base64 without line breaks and is decoded to raw bytes for
                // encryption.
                val senderKeyBytes = Base64.decode(groupKeyEntity.keyBase64, Base64.NO_WRAP)
                contentBlob = CryptoManager.encryptGroupMessage(senderKeyBytes, text)
                isE2eeGroup = true
            }
        }
        val payload = mutableMapOf<String, Any>(
            "content_blob" to contentBlob,
            "media_type" to msg.mediaType,
            "group_id" to targetId,
            "client_message_id" to clientId,
            "is_e2ee" to isE2eeGroup,
            "sender_timestamp" to msg.timestamp
        )
        if (msg.replyToContent != null) payload["reply_to_content"] = msg.replyToContent
        if (msg.replyToSenderId != null) payload["reply_to_sender_id"] = msg.replyToSenderId
        if (msg.replyToMediaType != null) payload["reply_to_media_type"] = msg.replyToMediaType
        // Unlike the one-to-one payload, the group payload also carries the ID of the message
        // being replied to.
        if (msg.replyToMessageId != null) payload["reply_to_message_id"] = msg.replyToMessageId
        webSocketManager.sendMessage("group_message", targetId, payload)
}
