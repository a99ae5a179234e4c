package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.crypto.CryptoManager

import kotlin.text.startsWith

import kotlinx.coroutines.launch

import timber.log.Timber

/** Re-sends a single pending text message identified by its local ID. */
    fun MainViewModel.retrySingleMessage(localId: Long) {
        viewModelScope.launch {
            val user = _currentUser.value ?: return@launch
            val msg = messageDao.getMessageByLocalId(localId) ?: return@launch
            // Only undelivered (status 0) text messages are retried; anything else returns
            // silently.
            if (msg.deliveryStatus != 0 || msg.mediaType != "text") return@launch
            // A missing client ID or content also ends the retry without sending.
            val clientId = msg.clientMessageId ?: return@launch
            val text = msg.content ?: return@launch
            val targetId = msg.chatId
            // A chat ID that resolves to a group goes out as a group message, as in
            // retryPendingMessages: encrypted with the own sender key when there is one.
            if (groupDao.getGroupById(targetId) != null) {
                sendPendingGroupMessage(msg, clientId, text, user)
                return@launch
            }
            // Otherwise the one-to-one path, with the event type "message".
            val contentBlob = CryptoManager.encryptUniversal(targetId, text)
            // A "v3:" blob gets no web copies; otherwise one is added for each side that has a web
            // shared secret.
            val isV3 = contentBlob.startsWith("v3:")
            val webBlob = if (!isV3 && CryptoManager.hasWebSharedSecret(targetId)) {
                CryptoManager.encryptForWeb(targetId, text)
            } else null
            val selfBlob = if (!isV3 && CryptoManager.hasWebSharedSecret(user.userId)) {
                CryptoManager.encryptForWeb(user.userId, text)
            } else null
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
            webSocketManager.sendMessage("message", targetId, payload)
            Timber.tag("Chat").d("Einzelne Pending-Nachricht erneut gesendet: localId=$localId chatId=$targetId")
        }
    }
