package com.pellavio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pellavio.app.data.local.ContactDao
import com.pellavio.app.data.local.GroupDao
import com.pellavio.app.data.local.MessageDao
import com.pellavio.app.data.local.UserDao
import com.pellavio.app.data.network.WebSocketManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Aktion „Gelesen“ einer Chat-Benachrichtigung: markiert die Nachrichten des Chats als
 * gelesen, schickt die Lesebestätigungen wie beim Öffnen des Chats und entfernt die
 * Benachrichtigung.
 */
@AndroidEntryPoint
class MarkAsReadReceiver : Hilt_MarkAsReadReceiver() {

    @Inject lateinit var webSocketManager: WebSocketManager
    @Inject lateinit var messageDao: MessageDao
    @Inject lateinit var userDao: UserDao
    @Inject lateinit var contactDao: ContactDao
    @Inject lateinit var groupDao: GroupDao

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)   // Hilt-Injektion
        val chatId = intent.getStringExtra(NotificationHelper.EXTRA_CHAT_ID) ?: return
        val notifId = intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, NotificationHelper.notificationIdFor(chatId))
        NotificationHelper.cancelChat(context, chatId, notifId)
        val pending = goAsync()
        scope.launch {
            try {
                markRead(chatId, intent.getBooleanExtra(NotificationHelper.EXTRA_IS_GROUP, false))
            } catch (e: Exception) {
                Timber.tag("LETHE_NOTIF").w(e, "Als gelesen markieren fehlgeschlagen: $chatId")
            } finally {
                pending.finish()
            }
        }
    }

    internal suspend fun markRead(chatId: String, isGroupHint: Boolean) {
        val myId = userDao.getCurrentUser()?.userId ?: return
        val isGroup = isGroupHint || groupDao.getGroupById(chatId) != null
        // Unknown chats (contact deleted meanwhile) only lose their notification.
        if (!isGroup && contactDao.getContactById(chatId) == null) return
        webSocketManager.sendWithConnection(myId, messageDao.markChatRead(chatId, myId, isGroup))
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}

/**
 * Marks the chat's unread messages read and returns the read receipts to send for them (also used
 * by a reply from the notification, MessageReplyReceiver).
 */
internal suspend fun MessageDao.markChatRead(chatId: String, myId: String, isGroup: Boolean): WebSocketManager.() -> Unit {
    val unread = if (isGroup) getUnreadGroupMessages(chatId, myId) else getUnreadMessagesFrom(chatId, myId)
    if (isGroup) markGroupMessagesRead(chatId, myId) else markAllRead(chatId, myId)
    unread.forEach { updateDeliveryStatus(it.localId, 3) }
    // Receipts as when the chat is opened: one per message, and for one-to-one chats also the
    // chat-wide one.
    return {
        unread.mapNotNull { it.messageId }.forEach { sendMessage("read_receipt", chatId, mapOf("message_id" to it)) }
        if (!isGroup) sendMessage("read_receipt", chatId, mapOf("chat_partner" to chatId))
    }
}
