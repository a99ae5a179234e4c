package com.pellavio.app

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.ContactDao
import com.pellavio.app.data.local.GroupDao
import com.pellavio.app.data.local.GroupSenderKeyDao
import com.pellavio.app.data.local.MessageDao
import com.pellavio.app.data.local.UserDao
import com.pellavio.app.data.local.UserPreferencesRepository
import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.data.network.WebSocketMessage
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Verarbeitet einen Push-Payload (FCM, Iris oder Dauerdienst; String→String wie bei FCM)
 * und zeigt daraus die passende Benachrichtigung.
 *
 * Schlüssel: `type` (message, group_message, call_offer, call_end, contact_request,
 * status_create, device_auth_request, password_reset_request, nocturn_media_grant, wake; sonst
 * allgemeiner Hinweis), `sender_id`, `sender_name`, `group_id`,
 * `group_name`, `message_id`, `content_blob`, `media_type`, `media_url`, `is_e2ee`,
 * `call_type`, `sdp`, `extra` sowie `title`/`body` als Klartext-Rückfallebene.
 */
@Singleton
class PushPayloadHandler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apiService: ApiService,
    private val notificationHelper: NotificationHelper,
    private val tokenManager: TokenManager,
    private val contactDao: ContactDao,
    private val groupDao: GroupDao,
    private val groupSenderKeyDao: GroupSenderKeyDao,
    private val messageDao: MessageDao,
    private val prefsRepository: UserPreferencesRepository,
    private val userDao: UserDao,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Kehrt sofort zurück; die Verarbeitung läuft im Hintergrund. */
    fun handle(data: Map<String, String>) {
        val copy = data.toMap()
        scope.launch {
            try {
                process(copy)
            } catch (e: Exception) {
                Timber.tag("LETHE_PUSH").w(e, "Push konnte nicht verarbeitet werden: ${copy["type"]}")
            }
        }
    }

    internal suspend fun process(data: Map<String, String>) {
        // Without a session nothing is shown, since nothing could be opened or decrypted.
        if (!tokenManager.hasToken()) return
        val prefs = prefsRepository.getUserPreferencesFlow().first()
        val type = data["type"]
        // A wake-up push carries nothing to show; the reconnect worker fetches what is waiting.
        if (type == "wake" || type == "sync") {
            WebSocketReconnectWorker.enqueue(context)
            return
        }
        if (type == "call_end" || type == "call_cancelled") {
            notificationHelper.cancelCallNotification()
            IncomingCallStore.clear()
            data["sender_id"]?.let { FcmMessageBus.emitCallCancelled(it) }
            context.sendBroadcast(Intent("com.pellavio.app.CALL_CANCELLED").setPackage(context.packageName))
            return
        }
        // Ein Handshake-Vorschlag wartet im Bus, bis die laufende App ihn als Dialog zeigt.
        if (type == "handshake_renew_request") { FcmMessageBus.emitHandshakeRenew(data); return }
        val myId = userDao.getCurrentUser()?.userId
        val senderId = data["sender_id"]
        // Own messages come back as pushes from other devices; they need no notification.
        if (senderId != null && senderId == myId) return
        // A push without title of no type shown below is a chat socket event that came while the socket was closed (the
        // caller's ICE candidates before a call is answered from its notification): the socket's handler takes it, shown or not.
        if (data["title"] == null && type != null && type !in SHOWN_TYPES) {
            FcmMessageBus.emitSocketEvent(WebSocketMessage(type, senderId, payload = data))
            return
        }
        if (!prefs.notificationsEnabled) return

        // A running app fetches the new messages of that chat (MainViewModel.listenForNewMessageSenders).
        if (type == "message" && senderId != null) FcmMessageBus.emitNewMessage(senderId)
        if (type == "group_message") data["group_id"]?.let { FcmMessageBus.emitNewMessage(it) }
        when (type) {
            "message" -> if (senderId != null) showDirectMessage(senderId, data)
            "group_message" -> if (senderId != null) showGroupMessage(senderId, data)
            "call_offer", "incoming_call" -> if (senderId != null) {
                val contact = contactDao.getContactById(senderId)
                val name = contact?.displayName ?: data["sender_name"] ?: "Unbekannt"
                val isVideo = data["call_type"].equals("video", ignoreCase = true) || data["is_video"] == "true"
                // Kept for the UI, which takes the call over when the notification is tapped; only an
                // offer that carries its SDP can be answered.
                data["sdp"]?.let { sdp ->
                    IncomingCallStore.put(IncomingCallStore.PendingCall(senderId, name, contact?.profileImageUrl, sdp, if (isVideo) "VIDEO" else "VOICE"))
                }
                notificationHelper.showIncomingCallNotification(senderId, name, isVideo)
                FcmMessageBus.emitCallWake(senderId)
            }
            "contact_request" -> {
                notificationHelper.showContactRequestNotification(data["sender_name"] ?: data["title"], 1)
                // A running app loads the pending requests as on the socket's event, so the notification opens onto them.
                FcmMessageBus.emitSocketEvent(WebSocketMessage("contact_request", senderId, payload = data))
            }
            "status_create" -> {
                if (senderId != null && ContactNotificationPrefs.get(context, senderId).statusMuted) return
                val name = senderId?.let { contactDao.getContactById(it)?.displayName } ?: data["sender_name"]
                notificationHelper.showGenericNotification(
                    data["title"] ?: "Neuer Status",
                    data["body"] ?: "${name ?: "Ein Kontakt"} hat einen neuen Status geteilt.",
                    "statuses",
                    null,
                )
            }
            // Typed pushes carry no title: each opens its own screen for the request.
            "device_auth_request" -> notificationHelper.showGenericNotification(
                "Neue Anmeldung", "${data["device_name"] ?: "Ein neues Gerät"} möchte sich mit deinem Konto anmelden.", "device_auth", data["request_id"] ?: return,
            )
            "password_reset_request" -> notificationHelper.showGenericNotification(
                "Passwort zurücksetzen", "${data["device_name"] ?: "Ein Gerät"} möchte dein Passwort zurücksetzen.", "password_reset_approval", data["request_id"] ?: return,
            )
            "nocturn_media_grant" -> notificationHelper.showGenericNotification(
                "NocTurn-Freigabe", "Ein Gerät bittet um Zugriff auf deine NocTurn-Medien.", "nocturn_media_grant", data["request_id"] ?: return,
            )
            else -> notificationHelper.showGenericNotification(data["title"] ?: return, data["body"] ?: "", type, data["extra"])
        }
    }

    private suspend fun showDirectMessage(senderId: String, data: Map<String, String>) {
        val messageId = data["message_id"]
        if (alreadyHandled(messageId)) return
        val contact = contactDao.getContactById(senderId)
        val mediaType = data["media_type"] ?: "text"
        val preview = mediaPreview(mediaType) ?: decryptDirect(senderId, contact?.publicKey, data)
        notificationHelper.showMessageNotification(
            senderId = senderId,
            senderName = contact?.displayName ?: data["sender_name"] ?: data["title"] ?: "Neue Nachricht",
            profileImg64 = contact?.profileImageUrl,
            msgPreview = preview,
            imageUrl = data["media_url"]?.takeIf { mediaType == "image" && it.startsWith("http") },
            voice = voiceRef(data["media_url"], mediaType, senderId, false, senderId, messageId),
        )
        if (messageId != null) markNotified(messageId)
    }

    private suspend fun showGroupMessage(senderId: String, data: Map<String, String>) {
        val groupId = data["group_id"] ?: return
        val messageId = data["message_id"]
        if (alreadyHandled(messageId)) return
        val group = groupDao.getGroupById(groupId)
        val sender = contactDao.getContactById(senderId)
        val mediaType = data["media_type"] ?: "text"
        val preview = mediaPreview(mediaType) ?: decryptGroup(groupId, senderId, data)
        notificationHelper.showMessageNotification(
            senderId = senderId,
            senderName = sender?.displayName ?: data["sender_name"] ?: "Mitglied",
            profileImg64 = sender?.profileImageUrl,
            msgPreview = preview,
            notifId = NotificationHelper.notificationIdFor(groupId),
            chatId = groupId,
            groupName = group?.name ?: data["group_name"] ?: "Gruppe",
            voice = voiceRef(data["media_url"], mediaType, groupId, true, senderId, messageId),
        )
        if (messageId != null) markNotified(messageId)
    }

    /**
     * A message the app already stored came over its own chat connection, which showed it unless
     * its socket notifications are muted; read or already notified messages are never shown again.
     */
    private suspend fun alreadyHandled(messageId: String?): Boolean {
        val stored = messageId?.let { messageDao.getMessageById(it) } ?: return false
        val socketNotificationsMuted = context.getSharedPreferences("lethe_app_prefs", Context.MODE_PRIVATE)
            .getBoolean("mute_ws_notifications", false)
        return stored.isRead || stored.isDeliveredAsNotification || !socketNotificationsMuted
    }

    private fun decryptDirect(senderId: String, publicKey: String?, data: Map<String, String>): String {
        val blob = data["content_blob"] ?: return data["body"] ?: "Neue Nachricht"
        return try {
            // Same key rule as the chat: keys of 100 characters or fewer are incomplete.
            if (!CryptoManager.hasSharedSecret(senderId) && publicKey != null && publicKey.length > 100) {
                CryptoManager.deriveSharedSecret(senderId, publicKey)
            }
            CryptoManager.decryptUniversal(senderId, blob)
        } catch (e: Exception) {
            Timber.tag("LETHE_PUSH").d("Push-Inhalt nicht entschlüsselbar: ${e.message}")
            data["body"] ?: "Neue Nachricht"
        }
    }

    private suspend fun decryptGroup(groupId: String, senderId: String, data: Map<String, String>): String {
        val blob = data["content_blob"] ?: return data["body"] ?: "Neue Gruppennachricht"
        // Group text is plaintext unless the sender marked it end-to-end encrypted.
        if (data["is_e2ee"] != "true") return blob
        val key = groupSenderKeyDao.getKey(groupId, senderId) ?: return data["body"] ?: "Neue Gruppennachricht"
        return CryptoManager.decryptGroupMessage(Base64.decode(key.keyBase64, Base64.NO_WRAP), blob)
            ?: data["body"] ?: "Neue Gruppennachricht"
    }

    private suspend fun markNotified(messageId: String) {
        // A row not stored yet is written later by the chat reload the push started, which takes the mark from here.
        if (messageDao.getMessageById(messageId) == null) notifiedBeforeStored += messageId
        messageDao.markDeliveredAsNotification(messageId)
        // The server only learns it to skip a second push; a failure changes nothing locally.
        try { apiService.markMessageNotified(messageId) } catch (_: Exception) { }
    }

    companion object {
        /** A voice message's reference, by which its notification plays it ("Abspielen"); none for other media. */
        fun voiceRef(
            mediaUrl: String?, mediaType: String, chatId: String, isGroup: Boolean, senderId: String, messageId: String?,
        ): NotificationHelper.VoiceMessageRef? {
            if (mediaType != "audio" && mediaType != "audio_e2ee") return null
            val url = mediaUrl?.takeIf { it.isNotBlank() } ?: return null
            return NotificationHelper.VoiceMessageRef(url, mediaType, chatId, isGroup, senderId, messageId)
        }

        /** The push types that process() shows as notifications, titled or not. */
        private val SHOWN_TYPES = setOf(
            "message", "group_message", "call_offer", "incoming_call", "contact_request", "status_create",
            "device_auth_request", "password_reset_request", "nocturn_media_grant",
        )

        /** Ids of messages notified by push before their rows were stored; the chat reload stores them as notified. */
        internal val notifiedBeforeStored: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

        /** Vorschautext für Medien; null bei Text, der erst entschlüsselt werden muss. */
        internal fun mediaPreview(mediaType: String): String? = when (mediaType) {
            "text" -> null
            "image", "multi_image" -> "📷 Foto"
            "video", "circle_video" -> "🎬 Video"
            "audio", "audio_e2ee" -> "🎤 Sprachnachricht"
            "audio_music" -> "🎵 Musik"
            "gif" -> "GIF"
            "sticker" -> "Sticker"
            "location", "live_location" -> "📍 Standort"
            "document", "file" -> "📎 Datei"
            else -> "Neue Nachricht"
        }
    }
}
