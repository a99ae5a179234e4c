/*
 * Consumes text messages arriving over the WebRTC data channel and stores them in the local
 * message database for the current user. Each payload is unwrapped from an optional JSON envelope.
 * It is then checked against stored rows by client message id under the view model's shared
 * incoming-message mutex, so a copy that arrived first by another route is only flagged as
 * delivered over the peer link, not stored twice. Binary frames, and frames received while no user
 * is signed in, are dropped.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import timber.log.Timber

class IncomingP2pMessageLoop(private val viewModel: MainViewModel) {
    suspend fun run() {
        viewModel.webRTCDataChannelManager.incomingMessages.collect { incoming ->
            if (incoming.isBinary) return@collect
            // With no signed-in user there is no receiver id, so the frame is discarded, not
            // buffered.
            val myId = viewModel.currentUser.value?.userId ?: return@collect

        // Wir parsen den JSON-Umschlag (cmid + content).
        data class ParsedP2p(val clientId: String?, val content: String)
        // A JSON object yields its cmid, with blank or missing becoming null, and its content,
        // with missing becoming an empty string; any parse failure keeps the whole raw text as
        // content. Example: {"cmid":"a1","content":"hi"} gives ("a1", "hi"), while plain hello
        // gives (null, "hello").
        fun parseP2pMessage(raw: String): ParsedP2p {
            return try {
                val json      = JSONObject(raw)
                val clientId  = json.optString("cmid").ifBlank { null }
                val innerText = json.optString("content")
                ParsedP2p(clientId, innerText)
            } catch (_: Exception) {
                // Fallback: normaler Text ohne JSON-Umschlag
                ParsedP2p(clientId = null, content = raw)
            }
        }

        val p2pParsed = parseP2pMessage(incoming.content)
        val p2pClientId = p2pParsed.clientId
        val p2pContent  = p2pParsed.content

        // ── Duplikat-Prüfung ─────────────────────────────────────────────────
        viewModel.incomingMessageMutex.withLock {
        if (p2pClientId != null) {
            // Only messages that carry a cmid can be recognised as duplicates; the rest are always
            // inserted. The server's copy, stored first, counts as delivered over the link too.
            val exists = viewModel.messageDao.getMessageByClientId(p2pClientId)
            if (exists != null) {
                if (!exists.isP2pDelivered) viewModel.messageDao.insertMessage(exists.copy(isP2pDelivered = true))
                Timber.tag("LETHE_P2P_DC").d("P2P-Nachricht $p2pClientId bereits vorhanden – überspringe")
                return@collect
            }
        }

        // chatId is the sending peer, so the message files under that peer's conversation.
        viewModel.messageDao.insertMessage(
            MessageEntity(
                senderId        = incoming.fromPeerId,
                chatId          = incoming.fromPeerId,
                receiverId      = myId,
                content         = p2pContent,
                mediaUrl        = null,
                mediaType       = "text",
                timestamp       = incoming.timestamp,
                isSent          = false,
                isRead          = false,
                reaction        = null,
                replyToContent  = null,
                replyToSenderId = null,
                clientMessageId = p2pClientId,
                deliveryStatus  = 2,
                isP2pDelivered  = true
            )
        )
        }
        Timber.tag("LETHE_P2P_DC").d("P2P-Nachricht von ${incoming.fromPeerId} in Room gespeichert")
        }
    }
}
