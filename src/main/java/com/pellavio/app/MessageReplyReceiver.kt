package com.pellavio.app

import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.MessageDao
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserDao
import com.pellavio.app.data.network.WebSocketManager
import dagger.hilt.android.AndroidEntryPoint
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Direktantwort aus einer Chat-Benachrichtigung (auch Android Auto): speichert die Antwort
 * wie eine im Chat geschriebene Nachricht, verschlüsselt und sendet sie über den
 * Chat-WebSocket und markiert den Chat als gelesen. Klappt das Senden nicht, bleibt die
 * Nachricht ausstehend und geht mit den übrigen ausstehenden Nachrichten später raus.
 */
@AndroidEntryPoint
class MessageReplyReceiver : Hilt_MessageReplyReceiver() {

    @Inject lateinit var webSocketManager: WebSocketManager
    @Inject lateinit var messageDao: MessageDao
    @Inject lateinit var userDao: UserDao

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)   // Hilt-Injektion
        val chatId = intent.getStringExtra(NotificationHelper.EXTRA_CHAT_ID) ?: return
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(NotificationHelper.KEY_REPLY_TEXT)?.toString()?.trim()
        if (text.isNullOrEmpty()) return
        val notifId = intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, NotificationHelper.notificationIdFor(chatId))
        val pending = goAsync()
        scope.launch {
            try {
                sendReply(chatId, text)
            } catch (e: Exception) {
                Timber.tag("LETHE_NOTIF").w(e, "Antwort aus der Benachrichtigung fehlgeschlagen")
            } finally {
                // The system shows a spinner on the reply field until the notification changes.
                NotificationHelper.cancelChat(context, chatId, notifId)
                pending.finish()
            }
        }
    }

    /** Liefert true, wenn die Antwort an den Socket übergeben wurde. */
    internal suspend fun sendReply(chatId: String, text: String): Boolean {
        val me = userDao.getCurrentUser() ?: return false
        val clientId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        messageDao.insertMessage(
            MessageEntity(
                chatId = chatId,
                senderId = me.userId,
                receiverId = chatId,
                content = text,
                mediaType = "text",
                timestamp = now,
                clientMessageId = clientId,
            )
        )
        // Answering means the chat has been read; the sender gets the receipts as from "Gelesen".
        val receipts = messageDao.markChatRead(chatId, me.userId, isGroup = false)
        val payload = mutableMapOf<String, Any?>(
            // Same envelope as the chat: a "v3:" blob needs no extra web copies.
            "content_blob" to CryptoManager.encryptUniversal(chatId, text),
            "media_type" to "text",
            "client_message_id" to clientId,
            "sender_timestamp" to now,
        )
        val blob = payload["content_blob"] as String
        if (!blob.startsWith("v3:")) {
            if (CryptoManager.hasWebSharedSecret(chatId)) payload["web_content_blob"] = CryptoManager.encryptForWeb(chatId, text)
            if (CryptoManager.hasWebSharedSecret(me.userId)) payload["self_content_blob"] = CryptoManager.encryptForWeb(me.userId, text)
        }
        return webSocketManager.sendWithConnection(me.userId) { receipts(); sendMessage("message", chatId, payload) }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}

/**
 * Sendet über den Chat-WebSocket. Ist er getrennt (App im Hintergrund), wird er dafür
 * geöffnet und danach wieder geschlossen, sofern die App nicht inzwischen im Vordergrund
 * ist; OkHttp schickt vor dem Schließen noch alles Eingereihte. false, wenn keine
 * Verbindung zustande kam.
 */
internal suspend fun WebSocketManager.sendWithConnection(userId: String, send: WebSocketManager.() -> Unit): Boolean {
    if (isConnected()) {
        send()
        return true
    }
    connect(userId)
    val open = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { connectionStatus.first { it } } != null
    if (open) send()
    if (!NotificationHelper.isAppInForeground()) disconnect()
    return open
}

private const val CONNECT_TIMEOUT_MS = 10_000L
