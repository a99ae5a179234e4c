package com.pellavio.app.push

import android.content.Context
import android.os.SystemClock
import com.google.gson.JsonParser
import com.pellavio.app.PushPayloadHandler
import com.pellavio.app.data.network.TokenManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber

/**
 * Persistente WebSocket-Verbindung zur Push-Mittelstelle fuer Deployment ohne Google-Push.
 *
 * Eingehende Pushes werden an [PushPayloadHandler] weitergereicht; der
 * Iris-Token kommt vom [TokenManager].
 */
@Singleton
class IrisConnection @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
    private val pushPayloadHandler: PushPayloadHandler,
    private val tokenManager: TokenManager,
    private val pushProviderProvider: Provider<PushProvider>,
) {
    private var socket: WebSocket? = null
    private var currentToken: String? = null

    @Volatile
    private var connected = false

    /** Zeitpunkt des aeltesten offenen Pings (elapsedRealtime). 0 = kein Ping offen. */
    @Volatile
    private var pingSentAt = 0L

    val isConnected: Boolean
        get() = connected

    /**
     * Stellt sicher, dass die Verbindung mit [token] steht. Gleiches Token und
     * bestehende Verbindung: nichts tun. Neues Token: alte Verbindung schliessen.
     * Token null/leer: getrennt bleiben (kein Token = nicht anmeldbar).
     */
    fun ensureConnected(token: String?) {
        if (token.isNullOrBlank()) {
            disconnect()
            return
        }
        // Totpruefung: laeuft ein Ping laenger als PONG_TIMEOUT_MS ohne pong,
        // gilt die Verbindung als tot und wird hier neu aufgebaut.
        val sentAt = pingSentAt
        // Example: a ping sent at 100_000 ms with no reply by 120_001 gives a 20_001 ms gap, above
        // 20_000, so the socket is cancelled and rebuilt below.
        if (connected && sentAt != 0L && SystemClock.elapsedRealtime() - sentAt > PONG_TIMEOUT_MS) {
            Timber.tag("LETHE_IRIS")
                .w("Kein pong seit ${(SystemClock.elapsedRealtime() - sentAt) / 1000}s – " +
                    "Iris-Verbindung tot, verbinde neu.")
            socket?.cancel()
            connected = false
        }
        // connected turns true only in onOpen. A call with the same token before the handshake
        // completes therefore also rebuilds.
        if (token == currentToken && connected) return
        // Listeners compare the token they were opened with against currentToken. Once it is
        // replaced, close or failure events from the old socket no longer clear or re-register the
        // new token.
        disconnect()
        currentToken = token
        // Reset so an unanswered ping from the previous socket cannot mark the new one dead.
        pingSentAt = 0L

        val request = Request.Builder()
            // The relay's host is a setting of the run (-Diris.relay=ws://127.0.0.1:8080), else the fixed one.
            .url("${System.getProperty("iris.relay", "wss://push-relay.example")}/iris/connect/$token?ack=1")
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // ping() sends nothing until this runs.
                connected = true
                Timber.tag("LETHE_IRIS").d("Iris-Verbindung aufgebaut.")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Jede eingehende Nachricht beweist Leben (pong oder push).
                pingSentAt = 0L
                if (text == "pong") return
                try {
                    val obj = JsonParser.parseString(text).asJsonObject
                    if (obj.get("type")?.asString != "push") return
                    // Jede Nachricht mit push_id wird quittiert; bereits
                    // gesehene IDs werden nicht erneut ausgeliefert.
                    val pushId = obj.get("push_id")?.let { if (it.isJsonNull) null else it.asString }
                    // A push without push_id skips duplicate filtering and is always delivered.
                    if (pushId != null) {
                        val isNew = synchronized(seenPushIds) {
                            // put returns the previous value. null means the ID was not yet among
                            // those remembered.
                            seenPushIds.put(pushId, Unit) == null
                        }
                        // The ack is sent before the duplicate check, so every resend of a push is
                        // confirmed again.
                        webSocket.send("ack:$pushId")
                        if (!isNew) return // Duplikat: quittiert, nicht erneut ausliefern
                    }
                    // data{} sowie title/body gehen gesammelt an den Handler.
                    val dataMap = mutableMapOf<String, String>()
                    // Null values are dropped. A value asString cannot read throws, and the whole
                    // push is only logged below.
                    obj.getAsJsonObject("data")?.entrySet()?.forEach { (k, v) ->
                        if (!v.isJsonNull) dataMap[k] = v.asString
                    }
                    // title and body overwrite data keys of the same name.
                    obj.get("title")?.asString?.let { dataMap["title"] = it }
                    obj.get("body")?.asString?.let { dataMap["body"] = it }
                    pushPayloadHandler.handle(dataMap)
                } catch (e: Exception) {
                    Timber.tag("LETHE_IRIS").w(e, "Iris-Payload konnte nicht verarbeitet werden")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the peer's code completes the close handshake so that onClosed follows.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket === socket) connected = false
                // 4001: Token abgelehnt – verwerfen und neu registrieren.
                if (code == 4001 && token == currentToken) {
                    Timber.tag("LETHE_IRIS")
                        .w("Iris-Token abgelehnt (unbekannt/widerrufen) – fordere neuen Token an.")
                    currentToken = null
                    tokenManager.clearIrisToken()   // gespeicherter Token ist tot – nicht erneut schicken
                    pushProviderProvider.get().registerToken()
                    return
                }
                // 4002: Iris hat die Auslieferung uebernommen. Eigene Verbindung
                // bleibt aus.
                if (code == 4002 && token == currentToken && IrisBridge.isIrisInstalled(context)) {
                    Timber.tag("LETHE_IRIS")
                        .i("Iris hat die Verbindung übernommen – eigene Verbindung bleibt aus.")
                    currentToken = null
                    // Clearing socket and currentToken means a later ensureConnected with this
                    // token opens a new connection.
                    socket = null
                    IrisBridge.markActive(context, token)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A 403 on the handshake ends up here rather than in onClosed, because no socket
                // was opened.
                if (webSocket === socket) connected = false
                // 403: Token abgelehnt – neu registrieren.
                if (response?.code == 403 && token == currentToken) {
                    currentToken = null
                    tokenManager.clearIrisToken()   // tot – nicht erneut schicken
                    pushProviderProvider.get().registerToken()
                    return
                }
                Timber.tag("LETHE_IRIS").w(t, "Iris-Verbindung getrennt")
            }
        })
    }

    fun ping() {
        if (connected) {
            // Ein neuer Ping ersetzt einen unbeantworteten nicht – sonst
            // wuerde die Totpruefung nie ausloesen.
            if (pingSentAt == 0L) pingSentAt = SystemClock.elapsedRealtime()
            socket?.send("ping")
        }
    }

    fun disconnect() {
        socket?.close(1000, null)
        socket = null
        connected = false
    }

    private companion object {
        // Ohne pong innerhalb dieser Zeit gilt die Verbindung als tot.
        const val PONG_TIMEOUT_MS = 20_000L
    }

    // IDs bereits ausgelieferter Pushes, begrenzt auf die 300 juengsten.
    private val seenPushIds = object : LinkedHashMap<String, Unit>(64, 0.75f, false) {
        // Insertion order, since accessOrder is false. Adding a 301st ID evicts the
        // oldest-inserted one, and a repeated ID does not refresh its position.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?): Boolean = size > 300
    }

}
