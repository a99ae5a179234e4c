package com.pellavio.app

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.pellavio.app.data.local.ContactDao
import com.pellavio.app.data.local.GroupDao
import com.pellavio.app.data.local.MessageDao
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.data.network.WebSocketManager
import com.pellavio.app.data.network.WebSocketMessage
import com.pellavio.app.push.IrisBridge
import com.pellavio.app.push.IrisConnection
import com.pellavio.app.push.PushTransport
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Dauerdienst: Rückfallebene, solange kein Push-Weg (FCM oder Iris-App) das Aufwecken
 * übernimmt. Im FCM-Modus hält er den Chat-WebSocket offen und reicht eingehende
 * Nachrichten als Push-Payload an [PushPayloadHandler]; im Iris-Modus ohne Iris-App hält
 * und prüft er die eigene [IrisConnection]. Beendet wird er über [stop], sobald ein
 * Push-Weg registriert ist, und beim Logout.
 */
@AndroidEntryPoint
class NotificationHandler : Hilt_NotificationHandler() {

    @Inject lateinit var webSocketManager: WebSocketManager
    @Inject lateinit var notificationHelper: NotificationHelper
    @Inject lateinit var contactDao: ContactDao
    @Inject lateinit var messageDao: MessageDao
    @Inject lateinit var groupDao: GroupDao
    @Inject lateinit var tokenManager: TokenManager
    @Inject lateinit var irisConnection: IrisConnection
    @Inject lateinit var pushPayloadHandler: PushPayloadHandler

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()   // Hilt-Injektion
        val notification = NotificationHelper.buildServiceNotification(
            this, "Lethe ist verbunden", "Nachrichten werden im Hintergrund empfangen"
        )
        try {
            ServiceCompat.startForeground(
                this, NotificationHelper.NOTIFICATION_HANDLER_ID, notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
            )
        } catch (e: Exception) {
            // Android may refuse a start from the background; the service then ends.
            Timber.tag("LETHE_SERVICE").w(e, "Dauerdienst darf nicht in den Vordergrund")
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val userId = tokenManager.getUserId()
        if (userId == null || !tokenManager.hasToken() || PushTransport.isBackgroundWakeActive(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (loop == null) {
            webSocketManager.incomingMessages.onEach { scope.launch { forward(it) } }.launchIn(scope)
            loop = scope.launch { keepAlive(userId) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Hält je nach Modus den Chat-WebSocket oder die eigene Iris-Verbindung am Leben. */
    private suspend fun keepAlive(userId: String) {
        while (scope.isActive) {
            if (PushTransport.isFcmMode(this)) {
                if (!webSocketManager.isConnected()) webSocketManager.connect(userId)
            } else if (!IrisBridge.isActive(this)) {
                // ensureConnected also rebuilds a connection whose last ping went unanswered.
                irisConnection.ensureConnected(tokenManager.getIrisToken())
                irisConnection.ping()
            }
            delay(KEEPALIVE_INTERVAL_MS)
        }
    }

    private suspend fun forward(message: WebSocketMessage) {
        if (message.type !in FORWARDED_TYPES) return
        // With the app open the chat itself shows what arrives.
        if (NotificationHelper.isAppInForeground()) return
        // A chat screen still alive in the background stores (and shows) the message itself; the
        // wait lets it do so first, and the push handler then skips what is stored.
        delay(FORWARD_DELAY_MS)
        pushPayloadHandler.handle(toPushData(message))
    }

    companion object {
        private const val KEEPALIVE_INTERVAL_MS = 30_000L
        private const val FORWARD_DELAY_MS = 1_500L
        private val FORWARDED_TYPES = setOf("message", "group_message", "call_offer", "call_end", "contact_request")
        private val gson = Gson()

        /** Startet den Dauerdienst, außer ein Push-Weg übernimmt das Aufwecken bereits. */
        fun start(context: Context) {
            if (PushTransport.isBackgroundWakeActive(context)) return
            ContextCompat.startForegroundService(context, Intent(context, NotificationHandler::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, NotificationHandler::class.java))
        }

        /**
         * WebSocket-Nachricht → Push-Payload (String→String wie bei FCM). Ganze Zahlen verlieren
         * das ".0" aus Gson, Objekte und Listen bleiben JSON-Text.
         */
        internal fun toPushData(message: WebSocketMessage): Map<String, String> = buildMap {
            message.payload.forEach { (key, value) ->
                when (value) {
                    null -> Unit
                    is String -> put(key, value)
                    is Double -> put(key, if (value % 1.0 == 0.0) value.toLong().toString() else value.toString())
                    is Map<*, *>, is List<*> -> put(key, gson.toJson(value))
                    else -> put(key, value.toString())
                }
            }
            put("type", message.type)
            message.senderId?.let { put("sender_id", it) }
        }
    }
}
