/*
 * Runs the app's group end-to-end encryption against a mock server under Robolectric, with the
 * test itself playing Ben (and, in one test, Carla and Dora) by writing frames into the WebSocket
 * the app opened. The init block registers the HTTP answers and the /ws/u1 upgrade, whose listener
 * keeps the server-side socket in `socket` and logs every frame the app sends in `frames`.
 * `fromBen` writes into that socket, and `framesOf` and `keyFor` read the log. Each test waits for
 * sign-in, the stored group and a connected socket before it calls the view model, because
 * `fromBen` dereferences `socket`. `pairKey` recomputes the pair key from the other member's side,
 * so the test can unwrap the sender keys the app sends and wrap the keys it hands back. The server
 * answers read `reachable` and `later` on every request, so setting them changes what the next
 * connect or member fetch returns.
 */
package com.pellavio.app.groups

import androidx.lifecycle.viewModelScope
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.addGroupMembers
import com.pellavio.app.ui.loadGroupMessages
import com.pellavio.app.ui.retrySingleMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Group end-to-end encryption between two members: the app (Anna, u1) and Ben (u2), a second client
 * played here with his own EC key pair. The server only relays frames; Ben's sender key reaches the
 * app wrapped for the pair, his message decrypts in the app, and the app's own message decrypts on
 * Ben's side with the sender key the app sent him.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupE2eeTest {
    @get:Rule
    val app = SignedInApp()

    /**
     * Ben's P-256 key pair; JUnit builds a new instance for each test method, so every test gets a
     * fresh one.
     */
    private val ben = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * X.509-encoded public key in Base64, the form the member list's public_key field carries and
     * from which the app derives its pair key with Ben.
     */
    private val benPub = b64(ben.public.encoded)
    /**
     * Only frames the app sends land here, in arrival order; frames the test injects with fromBen
     * never do. The listener appends on the server's thread while the test reads on its own, hence
     * a copy-on-write list.
     */
    private val frames = CopyOnWriteArrayList<JSONObject>()
    /**
     * Null until the app's first connect, and replaced on every reconnect, so fromBen and the
     * acknowledgements always go to the latest connection.
     */
    @Volatile private var socket: WebSocket? = null
    /**
     * While false, the /ws/u1 answer refuses the upgrade, so the app stays offline however often
     * it retries.
     */
    @Volatile private var reachable = true
    /** Members added after the start, as the member list shows them. */
    private val later = CopyOnWriteArrayList<String>()

    /**
     * Runs after the fields above are initialised, which the member answer needs because it reads
     * benPub and later on each request.
     */
    init {
        // Ben (u2) created the group, so Anna is a plain member here.
        app.answer("/api/groups", """[{"id":"g1","name":"Wandergruppe","created_by":"u2","member_count":2}]""")
        // Built anew on each request: every entry appended to `later` is joined with a leading
        // comma after Ben's object, so members added mid-test appear on the next fetch. Anna's own
        // entry has no public_key; Ben's carries benPub.
        app.answer("/api/groups/g1/members") {
            MockResponse().setBody("""[{"user_id":"u1","name":"Anna","role":"member"},
            {"user_id":"u2","name":"Ben","public_key":"$benPub","role":"admin"}${later.joinToString("") { ",$it" }}]""")
        }
        app.answer("/api/groups/g1/messages", "[]")
        // Every connect attempt lands here; a 503 makes the attempt fail, and only a later attempt
        // made after `reachable` is true again gets the upgrade.
        app.answer("/ws/u1") {
            if (!reachable) return@answer MockResponse().setResponseCode(503)
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { socket = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
            })
        }
    }

    /** Ben's side of the pair key: ECDH with Anna's public key, then HKDF-SHA256 as the protocol names it ("e2ee-v2"). */
    private fun pairKey(annaPub: String, of: KeyPair = ben): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(of.private)
        // Anna's key comes in as the Base64 X.509 string that ensureKeyPair returns, the same
        // encoding as benPub.
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(annaPub))), true)
        val mac = Mac.getInstance("HmacSHA256")
        // HKDF extract: the first MAC, keyed with the fixed 32-byte salt, turns the raw ECDH
        // secret into the pseudorandom key.
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        // Re-keys the MAC with that pseudorandom key for the expand step.
        mac.init(SecretKeySpec(mac.doFinal(ka.generateSecret()), "HmacSHA256"))
        // One expand block: info "e2ee-v2" followed by the counter byte 1; its single 32-byte HMAC
        // output is the whole pair key.
        mac.update("e2ee-v2".toByteArray()); mac.update(1)
        return mac.doFinal()
    }

    /** The server relays a frame of Ben to Anna. */
    private fun fromBen(type: String, payload: JSONObject, sender: String = "u2") {
        // Shapes the frame as the server would relay it. The sender defaults to Ben, but the Carla
        // and Dora steps pass u3 and u4. Fails with a NullPointerException if the app has not
        // connected yet.
        socket!!.send(JSONObject().put("type", type).put("sender_id", sender).put("receiver_id", "u1").put("payload", payload).toString())
    }

    private fun framesOf(type: String) = frames.filter { it.getString("type") == type }

    @Test
    fun groupMessagesReachTheOtherMemberDecrypted() {
        app.awaitSignedIn()
        app.waitUntil("the group list") { runBlocking { app.viewModel.groupDao.getGroupById("g1") } != null }
        // Ben's pair key with Anna. The app derives the same key from benPub, so this one key
        // unwraps Anna's sender keys and wraps Ben's.
        val toAnna = pairKey(CryptoManager.ensureKeyPair(app.context))

        // Opening the group chat brings the own sender key to Ben and asks for his.
        app.waitUntil("the chat connection") { socket != null && app.viewModel.webSocketManager.isConnected() }
        // As the chat screen does on opening, twice at once (the socket's connect loads the groups too): one own key only.
        repeat(2) { app.viewModel.viewModelScope.launch { app.viewModel.loadGroupMessages("g1") } }
        // Both frames must reach Ben before he answers, because his reply is what the request
        // asked for.
        app.waitUntil("Anna's sender key for Ben and her key request") {
            framesOf("group_sender_key").any { it.getString("receiver_id") == "u2" } &&
                framesOf("group_sender_key_request").any { it.getString("receiver_id") == "u2" }
        }
        // Unwraps every sender key frame the app sent: each must name g1 and carry the "v2:"
        // prefix, and the result is Base64 of the raw key. It is kept as a list so later checks
        // accept any of them; the last assertion pins the count to one.
        val annaKeys = framesOf("group_sender_key").map {
            assertEquals("g1", it.getJSONObject("payload").getString("group_id"))
            val wrapped = it.getJSONObject("payload").getString("encrypted_key")
            assertTrue(wrapped.startsWith("v2:"))
            Base64.getDecoder().decode(CryptoManager.decryptGroupMessage(toAnna, wrapped.removePrefix("v2:"))!!)
        }

        // Ben answers the request with his sender key, then writes to the group.
        val benKey = CryptoManager.generateSenderKey()
        // Wraps Ben's key exactly as the app's frames are wrapped: "v2:" followed by the Base64
        // key encrypted under the pair key.
        fromBen("group_sender_key", JSONObject().put("group_id", "g1")
            .put("encrypted_key", "v2:" + CryptoManager.encryptGroupMessage(toAnna, b64(benKey))))
        // The message must come after the stored key, or the app could not open it.
        app.waitUntil("Ben's sender key stored") { runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u2") } != null }
        fromBen("group_message", JSONObject().put("group_id", "g1").put("message_id", "m1").put("is_e2ee", true)
            .put("media_type", "text").put("content_blob", CryptoManager.encryptGroupMessage(benKey, "Treffpunkt um acht")))
        app.waitUntil("Ben's message stored decrypted") {
            runBlocking { app.viewModel.messageDao.getMessageById("m1") }?.content == "Treffpunkt um acht"
        }

        // A blob that Ben's key does not open is stored as undecryptable, not as its ciphertext.
        fromBen("group_message", JSONObject().put("group_id", "g1").put("message_id", "m2").put("is_e2ee", true)
            .put("media_type", "text").put("content_blob", CryptoManager.encryptGroupMessage(CryptoManager.generateSenderKey(), "fremd")))
        // m2 is encrypted under a key the app never received; the stored text must hold the marker
        // phrase rather than the ciphertext.
        app.waitUntil("the undecryptable message") {
            runBlocking { app.viewModel.messageDao.getMessageById("m2") }?.content?.contains("nicht entschlüsselt") == true
        }

        // Anna's reply leaves encrypted and opens on Ben's side with the key she sent him.
        app.viewModel.sendGroupMessage("g1", "Bin dabei")
        // Only Anna's outgoing messages are in `frames`, so this is her reply alone.
        app.waitUntil("Anna's group message") { framesOf("group_message").isNotEmpty() }
        val sent = framesOf("group_message").first().getJSONObject("payload")
        assertEquals(true, sent.getBoolean("is_e2ee"))
        assertNotEquals("Bin dabei", sent.getString("content_blob"))
        // Matches when one of the keys Anna sent Ben opens the blob, which is how Ben would read
        // it.
        assertTrue(annaKeys.any { CryptoManager.decryptGroupMessage(it, sent.getString("content_blob")) == "Bin dabei" })

        // The server acknowledges it; a message written while the connection is down stays
        // pending and goes out on the reconnect.
        val pending = { runBlocking { app.viewModel.messageDao.getPendingOutgoingTextMessages("u1") }.map { it.content } }
        // Acknowledgement mapping the reply's client_message_id to server id m3; after it, the
        // reply no longer counts as pending.
        socket!!.send(JSONObject().put("type", "message_sent").put("receiver_id", "u1")
            .put("payload", JSONObject().put("client_message_id", sent.getString("client_message_id")).put("message_id", "m3")).toString())
        app.waitUntil("the acknowledgement") { pending().isEmpty() }
        // Set before the close, so the app's reconnect is refused and the next message has to
        // wait.
        reachable = false
        // 1001 is the WebSocket "going away" close code.
        socket!!.close(1001, null)
        app.waitUntil("the socket down") { !app.viewModel.webSocketManager.isConnected() }
        app.viewModel.sendGroupMessage("g1", "Komme später")
        // Exactly the new text is pending; the acknowledged reply is not.
        app.waitUntil("the message pending") { pending() == listOf("Komme später") }
        // The next connect attempt upgrades, and onOpen swaps in the new socket.
        reachable = true
        // Two frames: the acknowledged reply plus the resent pending one.
        app.waitUntil("the message sent on the reconnect") { framesOf("group_message").size == 2 }
        val resent = framesOf("group_message").last().getJSONObject("payload")
        assertTrue(annaKeys.any { CryptoManager.decryptGroupMessage(it, resent.getString("content_blob")) == "Komme später" })
        // Across the doubled load and the reconnect, Anna sent only one sender key to Ben.
        assertEquals(1, framesOf("group_sender_key").size)
    }

    private fun row(id: String) = runBlocking { app.viewModel.messageDao.getMessageById(id) }

    /**
     * Latest sender key frame addressed to the receiver, with "v2:" stripped so it can go straight
     * to decryptGroupMessage; null until one arrives.
     */
    private fun keyFor(receiver: String) = framesOf("group_sender_key").lastOrNull { it.getString("receiver_id") == receiver }
        ?.getJSONObject("payload")?.getString("encrypted_key")?.removePrefix("v2:")

    @Test
    fun membersAddedLaterExchangeSenderKeysWithTheGroup() {
        app.awaitSignedIn()
        app.waitUntil("the group list and the chat connection") {
            runBlocking { app.viewModel.groupDao.getGroupById("g1") } != null && socket != null && app.viewModel.webSocketManager.isConnected()
        }
        // Anna's public key, needed to compute the pair keys from Carla's and Dora's side.
        val annaPub = CryptoManager.ensureKeyPair(app.context)
        app.viewModel.viewModelScope.launch { app.viewModel.loadGroupMessages("g1") }
        // Loading the chat creates Anna's own sender key, stored under (g1, u1).
        app.waitUntil("Anna's own sender key") { runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u1") } != null }

        // Ben adds Carla, no contact of Anna's. Her message before her sender key shows as
        // undecryptable, not as its ciphertext.
        val ec = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val carla = ec.generateKeyPair()
        // From the next member fetch on, Carla appears with her public key, which the app needs to
        // unwrap her sender key.
        later += """{"user_id":"u3","name":"Carla","public_key":"${b64(carla.public.encoded)}","role":"member"}"""
        val carlaKey = CryptoManager.generateSenderKey()
        // Reuses fromBen with sender u3, so the frame comes from Carla.
        fun fromCarla(id: String, text: String) = fromBen("group_message", JSONObject().put("group_id", "g1").put("message_id", id)
            .put("is_e2ee", true).put("media_type", "text").put("content_blob", CryptoManager.encryptGroupMessage(carlaKey, text)), "u3")
        fromCarla("m4", "Hallo zusammen")
        app.waitUntil("Carla's first message") { row("m4")?.content?.contains("nicht entschlüsselt") == true }
        // Registered before Carla's key arrives, because the next steps expect m4 to be decrypted
        // from this history, not from the frame that was already stored as undecryptable.
        app.answer("/api/groups/g1/messages", JSONArray().put(JSONObject().put("id", "m4").put("sender_id", "u3")
            .put("content_blob", CryptoManager.encryptGroupMessage(carlaKey, "Hallo zusammen"))).toString())

        // Her sender key is taken, hers asked for Anna's is answered, and her next message opens.
        fromBen("group_sender_key", JSONObject().put("group_id", "g1")
            .put("encrypted_key", "v2:" + CryptoManager.encryptGroupMessage(pairKey(annaPub, carla), b64(carlaKey))), "u3")
        app.waitUntil("Carla's sender key stored") { runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u3") } != null }
        app.waitUntil("her first message decrypted from the history") { row("m4")?.content == "Hallo zusammen" }
        // Carla asks for Anna's key; the answer is checked through keyFor("u3").
        fromBen("group_sender_key_request", JSONObject().put("group_id", "g1"), "u3")
        app.waitUntil("Anna's sender key for Carla") { keyFor("u3") != null }
        // Reads the stored own key each time it is called, so before-and-after values can be
        // compared.
        val own = { runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u1") }!!.keyBase64 }
        // Carla, computing the pair key from her side, recovers exactly Anna's stored sender key.
        assertEquals(own(), CryptoManager.decryptGroupMessage(pairKey(annaPub, carla), keyFor("u3")!!))
        fromCarla("m5", "Wer bringt Kaffee?")
        app.waitUntil("Carla's message decrypted") { row("m5")?.content == "Wer bringt Kaffee?" }

        // Anna adds Dora: the sender keys stay, and Dora's request gets Anna's key.
        val kept = own()
        val dora = ec.generateKeyPair()
        later += """{"user_id":"u4","name":"Dora","public_key":"${b64(dora.public.encoded)}","role":"member"}"""
        app.viewModel.addGroupMembers("g1", listOf("u4"))
        app.waitUntil("the add") { runBlocking { app.viewModel.groupDao.getGroupById("g1") }?.memberCount == 3 }
        // Adding a member leaves Anna's own sender key unchanged.
        assertEquals(kept, own())
        fromBen("group_sender_key_request", JSONObject().put("group_id", "g1"), "u4")
        app.waitUntil("Anna's sender key for Dora") { keyFor("u4") != null }
        // Dora's copy is wrapped under her own pair key with Anna and holds the same kept key.
        assertEquals(kept, CryptoManager.decryptGroupMessage(pairKey(annaPub, dora), keyFor("u4")!!))
    }

    @Test
    fun aPendingGroupMessageSentAgainGoesToTheGroupUnderTheOwnSenderKey() {
        app.awaitSignedIn()
        app.waitUntil("the group list and the chat connection") {
            runBlocking { app.viewModel.groupDao.getGroupById("g1") } != null && socket != null && app.viewModel.webSocketManager.isConnected()
        }
        app.viewModel.viewModelScope.launch { app.viewModel.loadGroupMessages("g1") }
        app.waitUntil("Anna's own sender key") { runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u1") } != null }
        app.viewModel.sendGroupMessage("g1", "Bin dabei")
        // No message_sent follows, so the message stays pending.
        app.waitUntil("Anna's group message") { framesOf("group_message").isNotEmpty() }
        // Not acknowledged yet: the message is sent again on its own.
        val pending = runBlocking { app.viewModel.messageDao.getPendingOutgoingTextMessages("u1") }.single()
        app.viewModel.retrySingleMessage(pending.localId)
        app.waitUntil("the message sent again") { framesOf("group_message").size == 2 }
        val resent = framesOf("group_message").last().getJSONObject("payload")
        // The retry reuses the pending row's client_message_id instead of minting a new one.
        assertEquals(pending.clientMessageId, resent.getString("client_message_id"))
        val own = Base64.getDecoder().decode(runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u1") }!!.keyBase64)
        // The retried blob opens under Anna's current own sender key, so it went out as a group
        // message and not in some other form.
        assertEquals("Bin dabei", CryptoManager.decryptGroupMessage(own, resent.getString("content_blob")))
    }

    @Test
    fun messageArrivingInTheOpenGroupIsReceiptedRead() {
        app.awaitContactList()
        app.waitUntil("the chat connection") { socket != null && app.viewModel.webSocketManager.isConnected() }
        // Opens the group through the UI, so the chat screen is really shown.
        app.compose.onNode(hasText("Wandergruppe") and hasClickAction()).performClick()
        // The chat screen reports its opening from an effect, which runs on its frames.
        app.waitUntil("the group open") { app.compose.mainClock.advanceTimeByFrame(); app.viewModel.activeChatId.value == "g1" }
        // No is_e2ee flag: a plain message, which the app can store without any key.
        fromBen("group_message", JSONObject().put("group_id", "g1").put("message_id", "m6").put("media_type", "text").put("content_blob", "Gipfel erreicht"))
        app.waitUntil("the read receipt to the group") {
            // The receipt is addressed to the group id, not to Ben, and names m6.
            framesOf("read_receipt").any { it.getString("receiver_id") == "g1" && it.getJSONObject("payload").optString("message_id") == "m6" }
        }
    }

    @Test
    fun editOfAnOwnGroupMessageLeavesUnderTheSenderKey() {
        app.awaitSignedIn()
        app.waitUntil("the group list and the chat connection") {
            runBlocking { app.viewModel.groupDao.getGroupById("g1") } != null && socket != null && app.viewModel.webSocketManager.isConnected()
        }
        app.viewModel.viewModelScope.launch { app.viewModel.loadGroupMessages("g1") }
        app.waitUntil("Anna's own sender key") { runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u1") } != null }
        app.viewModel.sendGroupMessage("g1", "Treffen um acht")
        app.waitUntil("Anna's group message") { framesOf("group_message").isNotEmpty() }
        socket!!.send(JSONObject().put("type", "message_sent").put("receiver_id", "u1").put("payload", JSONObject()
            .put("client_message_id", framesOf("group_message").first().getJSONObject("payload").getString("client_message_id")).put("message_id", "m7")).toString())
        // Waits until the row can be found under the server id m7, which the edit needs.
        app.waitUntil("the acknowledgement") { row("m7") != null }

        // Edits by the row's local id.
        app.viewModel.editMessage(row("m7")!!.localId, "Treffen um neun")
        app.waitUntil("the edit") { framesOf("edit_message").isNotEmpty() }
        val own = Base64.getDecoder().decode(runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u1") }!!.keyBase64)
        // Exactly one edit frame was sent, and its content opens under Anna's own sender key.
        assertEquals("Treffen um neun", CryptoManager.decryptGroupMessage(own, framesOf("edit_message").single().getJSONObject("payload").getString("content_blob")))

        // Ben, without a sender key yet, edits his plain message: it reads as he wrote it.
        fromBen("group_message", JSONObject().put("group_id", "g1").put("message_id", "m8").put("media_type", "text").put("content_blob", "Gipfel"))
        // is_e2ee false, so the new text is taken as plain text even though the group uses
        // encryption.
        fromBen("edit_message", JSONObject().put("group_id", "g1").put("message_id", "m8").put("content_blob", "Gipfel erreicht").put("is_e2ee", false))
        app.waitUntil("Ben's edit") { row("m8")?.content == "Gipfel erreicht" }
    }

    @Test
    fun plainMessagesInTheGroupHistoryReadAsSent() {
        // Registered before sign-in, so the history fetch already returns it; the content must be
        // stored exactly as sent.
        app.answer("/api/groups/g1/messages", JSONArray().put(JSONObject().put("id", "m9").put("sender_id", "u2")
            .put("media_type", "text").put("content_blob", "/würfeln").put("is_e2ee", false)).toString())
        app.awaitSignedIn()
        app.waitUntil("the group list") { runBlocking { app.viewModel.groupDao.getGroupById("g1") } != null }
        app.viewModel.viewModelScope.launch { app.viewModel.loadGroupMessages("g1") }
        app.waitUntil("the history") { row("m9") != null }
        assertEquals("/würfeln", row("m9")!!.content)
    }

    /**
     * Standard Base64 with padding, the encoding the keys and wrapped blobs use throughout.
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
}
