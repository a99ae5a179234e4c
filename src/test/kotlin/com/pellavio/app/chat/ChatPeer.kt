package com.pellavio.app.chat

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.testing.SignedInApp
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Bernd (u2), Anna's contact, as a second client: his own EC key pair, the pair key he derives
 * with Anna's public key ("v2:" blobs), and the chat socket through which the server relays his
 * frames to the app and records the app's frames.
 */
class ChatPeer(private val app: SignedInApp) {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)
    val frames = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var socket: WebSocket? = null
    /** false: the server refuses the app's chat socket, so the app keeps trying to reconnect. */
    @Volatile var reachable = true

    init {
        app.answer("/api/contacts", """[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd","partner_public_key":"$publicKey"}]""")
        app.answer("/ws/u1") {
            if (!reachable) return@answer MockResponse().setResponseCode(503)
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { socket = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
            })
        }
    }

    /** Anna's public key as Bernd knows it; by default the app's own. */
    var annasKey: String? = null

    /** Bernd's side of the pair key: ECDH with Anna's public key, then HKDF-SHA256 ("e2ee-v2"). */
    private val pairKey: ByteArray by lazy {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(keys.private)
        val annaPub = annasKey ?: CryptoManager.ensureKeyPair(app.context)
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(annaPub))), true)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(ka.generateSecret()), "HmacSHA256"))
        mac.update("e2ee-v2".toByteArray()); mac.update(1)
        mac.doFinal()
    }

    fun encrypt(text: String) = "v2:" + CryptoManager.encryptGroupMessage(pairKey, text)

    fun decrypt(blob: String): String? = CryptoManager.decryptGroupMessage(pairKey, blob.removePrefix("v2:"))

    /** A message of the server's history, [minutesAgo] old. */
    fun historyItem(id: String, text: String, minutesAgo: Long) =
        JSONObject().put("id", id).put("sender_id", "u2").put("receiver_id", "u1").put("content_blob", encrypt(text))
            .put("media_type", "text").put("timestamp", Instant.now().minusSeconds(minutesAgo * 60).toString())

    /** The server relays a frame of Bernd to Anna. */
    fun send(type: String, payload: JSONObject = JSONObject()) {
        socket!!.send(JSONObject().put("type", type).put("sender_id", "u2").put("receiver_id", "u1").put("payload", payload).toString())
    }

    /** A server frame to Anna (acknowledgements carry no sender). */
    fun server(type: String, payload: JSONObject) {
        socket!!.send(JSONObject().put("type", type).put("receiver_id", "u1").put("payload", payload).toString())
    }

    val connected get() = socket != null

    /** The connection drops and the server stays unreachable until [reachable] is set again. */
    fun dropSocket() {
        reachable = false
        socket!!.close(1001, null)
    }

    fun framesOf(type: String) = frames.filter { it.getString("type") == type }
}
