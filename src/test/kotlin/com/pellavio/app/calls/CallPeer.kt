package com.pellavio.app.calls

import android.content.Context
import com.pellavio.app.data.webrtc.WebRtcClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The other side of a call: the server end of the app's WebSocket with a second [WebRtcClient]
 * ("bob", on the loopback engine) that answers offers, sends its own and relays ICE, as the
 * partner's app would through the server. Its engine is a copy of its own ([Isolated]): it shares
 * nothing with the app's but the signalling, as a second app run would.
 */
class CallPeer(private val context: Context, private val id: String = "bob", private val me: String = "u1") {
    val frames = CopyOnWriteArrayList<JSONObject>()
    @Volatile var socket: WebSocket? = null
    @Volatile var client: Any? = null
    /** Whether an incoming offer is answered (false: the phone rings unanswered). */
    @Volatile var answers = true

    val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONObject(text)
            frames += frame
            val payload = frame.optJSONObject("payload") ?: JSONObject()
            when (frame.getString("type")) {
                "call_offer" -> if (answers) newClient("VOICE").apply {
                    call("createPeerConnection", false)
                    call("setRemoteSdp", "offer", payload.getString("sdp"))
                }
                "call_answer" -> client?.call("setRemoteSdp", "answer", payload.getString("sdp"))
                "ice_candidate" -> client?.call("addRemoteIceCandidate",
                    payload.optString("sdp_mid").ifEmpty { null }, payload.optInt("sdp_m_line_index"), payload.getString("candidate")
                )
            }
        }
    }

    /** This side's connection drops (its network is gone): nothing is signalled. */
    fun drop() { client?.call("dispose") }

    fun sent(type: String) = frames.filter { it.getString("type") == type }

    fun send(type: String, payload: Map<String, Any?>) {
        val frame = JSONObject().put("type", type).put("sender_id", id).put("receiver_id", me).put("payload", JSONObject(payload))
        socket!!.send(frame.toString())
    }

    /** An offer kept back from the socket, for a push to carry it (see [call]). */
    @Volatile var heldOffer: String? = null

    /**
     * Calls the app; the offer carries the call type and the caller's name (if given; the app's own
     * offer carries none). With [viaPush] the offer is only kept in [heldOffer] (the server would
     * push it); ICE still goes over the socket.
     */
    fun call(callType: String, name: String?, viaPush: Boolean = false) {
        val extras = mapOf("call_type" to callType) + listOfNotNull(name?.let { "caller_name" to it })
        newClient(callType) { type, payload ->
            if (type == "call_offer" && viaPush) heldOffer = payload["sdp"] as String
            else send(type, if (type == "call_offer") payload + extras else payload)
        }.call("createPeerConnection", true)
    }

    private fun newClient(callType: String, onSignal: (String, Map<String, Any?>) -> Unit = ::send): Any =
        Isolated().loadClass(WebRtcClient::class.java.name).constructors.single { it.parameterCount == 6 }
            .newInstance(context, me, callType != "VOICE", null, null, onSignal).also { it.call("initialize"); client = it }

    private fun Any.call(name: String, vararg args: Any?) = javaClass.methods.single { it.name == name }.invoke(this, *args)

    /** Loads the call engine's package (WebRtcClient, RtcEngine, the loopback engine) afresh. */
    private class Isolated : ClassLoader(WebRtcClient::class.java.classLoader) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            if (!name.startsWith(WebRtcClient::class.java.packageName + ".")) return super.loadClass(name, resolve)
            findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.use { it.readBytes() }
                .let { defineClass(name, it, 0, it.size) }
        }
    }
}
