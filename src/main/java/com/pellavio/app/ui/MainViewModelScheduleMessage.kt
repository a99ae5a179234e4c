/*
 * Sends a message to the server for later delivery, then refreshes the scheduled list and reports
 * the outcome through the callback. A missing token, or an unloaded user for self notes, ends the
 * call early with false and a German error text. Text content is encrypted before sending, and web
 * variants may be added.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.ScheduleMessageRequest

import java.util.UUID

import kotlinx.coroutines.launch

import timber.log.Timber

internal fun MainViewModel.scheduleMessage(
        chatId: String, mediaType: String, content: String, scheduledAt: String,
        replyToContent: String? = null, replyToSenderId: String? = null,
        replyToMediaType: String? = null, replyToMessageId: String? = null,
        onResult: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            val token = tokenManager.getToken() ?: run { onResult(false, "Kein Token"); return@launch }
            val clientId = UUID.randomUUID().toString()
            // self_notes → eigene User-ID als Ziel
            val targetId = if (chatId == "self_notes") {
                _currentUser.value?.userId ?: run { onResult(false, "User nicht geladen"); return@launch }
            } else chatId
            // Text vorab verschlüsseln; ist er nicht v3, zusätzlich Web-Varianten für den
            // Empfänger und das eigene Konto. Medien bleiben unverschlüsselt.
            val contentV2 = if (mediaType == "text") CryptoManager.encryptUniversal(chatId, content) else content
            // The extra web copy for the recipient is made only for text whose universal result
            // lacks the v3: prefix, and only when a web shared secret exists for the chat.
            val contentV2Extra = if (!contentV2.startsWith("v3:") && mediaType == "text" &&
                CryptoManager.hasWebSharedSecret(chatId)) CryptoManager.encryptForWeb(chatId, content) else null
            // The web copy for the own account needs a loaded user and a web shared secret under
            // that user's id; otherwise it is null.
            val contentV2WebSelf = if (!contentV2.startsWith("v3:")) _currentUser.value?.let { me ->
                if (CryptoManager.hasWebSharedSecret(me.userId)) CryptoManager.encryptForWeb(me.userId, content) else null
            } else null
            try {
                val resp = apiService.scheduleMessage(
                    "Bearer $token",
                    ScheduleMessageRequest(
                        chatId = targetId, content = contentV2, scheduledAt = scheduledAt,
                        contentV2Self = contentV2WebSelf,
                        contentV2Extra = contentV2Extra,
                        clientId = clientId, mediaType = mediaType,
                        replyToContent = replyToContent, replyToSenderId = replyToSenderId,
                        replyToMediaType = replyToMediaType, replyToMessageId = replyToMessageId
                    )
                )
                if (resp.isSuccessful) {
                    // The scheduled list is refreshed before the caller hears of success.
                    loadScheduledMessages()
                    onResult(true, null)
                } else {
                    // A failed response passes the raw error body text to the caller, or a fixed
                    // German text when there is no body.
                    onResult(false, resp.errorBody()?.string() ?: "Fehler beim Planen")
                }
            } catch (e: Exception) {
                Timber.tag("Chat").e(e, "scheduleMessage fehlgeschlagen")
                onResult(false, e.localizedMessage)
            }
        }
    }
