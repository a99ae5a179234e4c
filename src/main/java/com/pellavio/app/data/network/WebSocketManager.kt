package com.pellavio.app.data.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber

/**
 * Chat-WebSocket zum Backend (bzw. zum Home-Server, falls einer gesetzt ist).
 *
 * Eingehende JSON-Nachrichten erscheinen als [WebSocketMessage] in [incomingMessages];
 * nach einem Verbindungsabbruch wird mit wachsendem Abstand neu verbunden, bis
 * [disconnect] gerufen wird. Das Token kommt vom [TokenManager].
 */
@Singleton
class WebSocketManager internal constructor(
    client: OkHttpClient,
    private val currentToken: () -> String?,
) {
    // The token is read at each connect; the primary constructor takes its source as a function.
    @Inject
    constructor(client: OkHttpClient, tokenManager: TokenManager) : this(client, { tokenManager.getToken() })

    // Shares pool and dispatcher with the injected client; the pings let a dead connection fail
    // (and reconnect) instead of hanging silently.
    private val wsClient = client.newBuilder().pingInterval(PING_INTERVAL_S, TimeUnit.SECONDS).build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    private val _incomingMessages = MutableSharedFlow<WebSocketMessage>(extraBufferCapacity = 256)
    /** Eingehende Nachrichten; ein Sammler sieht nur, was nach seinem Start ankommt. */
    val incomingMessages: SharedFlow<WebSocketMessage> = _incomingMessages

    private val _connectionStatus = MutableStateFlow(false)
    /** true, solange der Socket offen ist; jeder gelungene Reconnect liefert erneut true. */
    val connectionStatus: StateFlow<Boolean> = _connectionStatus

    private val lock = Any()
    private var socket: WebSocket? = null
    // Set by connect, cleared by disconnect: non-null means a connection is wanted, so losses are
    // followed by a reconnect.
    private var userId: String? = null
    private var homeServerUrl: String? = null
    private var reconnectJob: Job? = null
    private var failedAttempts = 0

    /**
     * Setzt den Home-Server, mit dem der WebSocket verbindet; null oder leer heißt Standard-Backend.
     * Ändert sich die Adresse nach [connect] (und vor [disconnect]), wird sofort neu verbunden.
     */
    fun setHomeServerUrl(url: String?) {
        val normalized = url?.trim()?.takeIf { it.isNotEmpty() }
        val reconnectFor = synchronized(lock) {
            if (normalized == homeServerUrl) return
            homeServerUrl = normalized
            userId
        }
        if (reconnectFor != null) {
            Timber.tag(TAG).d("Home-Server geändert – verbinde neu")
            open(reconnectFor)
        }
    }

    /** Verbindet für [userId]; ist für ihn schon ein Socket offen oder im Aufbau, passiert nichts. */
    fun connect(userId: String) {
        synchronized(lock) {
            if (this.userId == userId && socket != null) return
            this.userId = userId
            failedAttempts = 0
        }
        open(userId)
    }

    /** Trennt die Verbindung und beendet die automatischen Reconnects. */
    fun disconnect() {
        val old = synchronized(lock) {
            userId = null
            reconnectJob?.cancel()
            reconnectJob = null
            socket.also { socket = null }
        }
        old?.close(NORMAL_CLOSURE, null)
        _connectionStatus.value = false
    }

    fun isConnected(): Boolean = _connectionStatus.value

    /**
     * Sendet `{"type": type, "receiver_id": to, "payload": data}`. false, wenn kein Socket besteht;
     * solange er sich noch öffnet, reiht OkHttp die Nachricht ein.
     */
    fun sendMessage(type: String, to: String, data: Map<String, Any?>): Boolean =
        sendRaw(mapOf("type" to type, "receiver_id" to to, "payload" to data))

    /** Sendet [message] unverändert als JSON-Objekt. */
    fun sendRaw(message: Map<String, Any?>): Boolean {
        val ws = synchronized(lock) { socket }
        if (ws == null) {
            Timber.tag(TAG).w("Nicht verbunden – ${message["type"]} nicht gesendet")
            return false
        }
        return ws.send(gson.toJson(message))
    }

    private fun open(userId: String) {
        val token = currentToken()
        if (token.isNullOrBlank()) {
            // Without a token the server would refuse; login calls connect again.
            Timber.tag(TAG).w("Kein Token – WebSocket bleibt getrennt")
            return
        }
        synchronized(lock) {
            // A disconnect or another user's connect since the call wins.
            if (this.userId != userId) return
            reconnectJob?.cancel()
            reconnectJob = null
            // A replaced socket counts as lost, so the next open reports true (and its reloads) again.
            socket?.let { it.cancel(); _connectionStatus.value = false }
            val request = Request.Builder()
                .url(webSocketUrl(homeServerUrl, userId, token))
                .header("Authorization", "Bearer $token")
                .build()
            socket = wsClient.newWebSocket(request, listener)
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (webSocket !== socket) return
                failedAttempts = 0
            }
            Timber.tag(TAG).d("WebSocket verbunden")
            _connectionStatus.value = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== synchronized(lock) { socket }) return
            val message = parseMessage(text) ?: return
            if (!_incomingMessages.tryEmit(message)) {
                Timber.tag(TAG).w("Nachrichtenpuffer voll – ${message.type} verworfen")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the server's close completes the handshake, so onClosed follows.
            webSocket.close(NORMAL_CLOSURE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            connectionLost(webSocket, "geschlossen ($code $reason)", retry = true)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A refused token does not get better by retrying; the next connect tries again.
            val refused = response?.code == 401 || response?.code == 403
            connectionLost(webSocket, "Fehler: ${response?.code ?: t.message}", retry = !refused)
        }
    }

    private fun connectionLost(webSocket: WebSocket, reason: String, retry: Boolean) {
        synchronized(lock) {
            // Events of a replaced or deliberately closed socket change nothing.
            if (webSocket !== socket) return
            socket = null
            _connectionStatus.value = false
            Timber.tag(TAG).w("WebSocket getrennt: $reason")
            val target = userId
            if (!retry || target == null) return
            // 1 s, 2 s, 4 s … capped at 30 s; reset by the next successful open.
            val delayMs = minOf(MAX_BACKOFF_MS, BASE_BACKOFF_MS shl minOf(failedAttempts, 5))
            failedAttempts++
            reconnectJob?.cancel()
            reconnectJob = scope.launch {
                delay(delayMs)
                open(target)
            }
        }
    }

    private fun parseMessage(text: String): WebSocketMessage? {
        val element = try {
            JsonParser.parseString(text)
        } catch (_: JsonParseException) {
            null
        }
        // Plain text such as "pong" is not a message.
        if (element == null || !element.isJsonObject) return null
        val obj = element.asJsonObject
        val type = obj.stringOrNull("type") ?: return null
        // Without a "payload" object the remaining top-level fields stand in for it.
        val payload = obj.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: JsonObject().also { rest ->
                obj.entrySet().filter { it.key !in ENVELOPE_KEYS }.forEach { rest.add(it.key, it.value) }
            }
        return WebSocketMessage(
            type = type,
            senderId = obj.stringOrNull("sender_id"),
            receiverId = obj.stringOrNull("receiver_id"),
            payload = gson.fromJson(payload, MAP_TYPE)
        )
    }

    private fun JsonObject.stringOrNull(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    companion object {
        private const val TAG = "LETHE_WS"
        private const val NORMAL_CLOSURE = 1000
        private const val PING_INTERVAL_S = 25L
        private const val BASE_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private val ENVELOPE_KEYS = setOf("type", "sender_id", "receiver_id")
        private val MAP_TYPE = object : TypeToken<Map<String, Any?>>() {}.type

        /**
         * WebSocket-Adresse `ws(s)://host[:port][/basis]/ws/{userId}?token=…`: wss für https,
         * ws für http. Ohne (gültigen) Home-Server gilt [FallbackInterceptor.DEFAULT_BASE_URL].
         */
        internal fun webSocketUrl(homeServerUrl: String?, userId: String, token: String): String {
            val base = homeServerUrl?.let { parseServerUrl(it) }
                ?: FallbackInterceptor.DEFAULT_BASE_URL.toHttpUrl()
            val httpUrl = base.newBuilder()
                .addPathSegment("ws")
                .addPathSegment(userId)
                .addQueryParameter("token", token)
                .build()
            // "https://" becomes "wss://", "http://" becomes "ws://".
            return "ws" + httpUrl.toString().removePrefix("http")
        }
    }
}
