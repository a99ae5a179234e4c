// Tests of the stand-in for the app's backend server: the rules the app's jobs rest on (login and
// token checks with new-device confirmation, message relay and offline history, the echo bot, Styx
// charges, a child's permissions).
package com.pellavio.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class StubServerTest {
    private lateinit var server: StubServer
    private val client = OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build()

    @Before
    fun start() {
        server = StubServer(Options(port = 0, adminName = "Admin", printCodes = false)).start()
    }

    @After
    fun stop() = server.stop()

    private class Answer(val code: Int, val json: JsonObject?, val raw: String)

    private fun call(method: String, path: String, token: String? = null, body: Map<String, Any?>? = null): Answer {
        val rb = body?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) }
        val req = Request.Builder().url("${server.baseUrl}api/$path").method(method, rb ?: if (method == "GET") null else ByteArray(0).toRequestBody())
        token?.let { req.header("Authorization", "Bearer $it") }
        client.newCall(req.build()).execute().use { r: Response ->
            val text = r.body?.string().orEmpty()
            val json = runCatching { JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull()
            return Answer(r.code, json, text)
        }
    }

    /** Registers with the code the server "sent" and logs in from [device]; answers (user id, token). */
    private fun account(name: String, phone: String, device: String = "dev-$name"): Pair<String, String> {
        assertEquals(200, call("POST", "auth/register/otp", body = mapOf("phone_number" to phone)).code)
        val code = server.state.peekCode("register", phone)
        assertEquals(201, call("POST", "auth/register", body = mapOf("phone_number" to phone, "name" to name, "password" to "geheim1", "sms_code" to code)).code)
        val login = call("POST", "auth/login/phone", body = mapOf("phone_number" to phone, "password" to "geheim1", "device_fingerprint" to device))
        assertEquals(200, login.code)
        return login.json!!.s("user_id")!! to login.json.s("access_token")!!
    }

    private fun socket(userId: String, token: String, path: String = "ws/$userId"): Pair<WebSocket, LinkedBlockingQueue<JsonObject>> {
        val inbox = LinkedBlockingQueue<JsonObject>()
        val opened = LinkedBlockingQueue<Boolean>()
        val url = server.baseUrl.replace("http://", "ws://") + "$path?token=$token"
        val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened += true }
            override fun onMessage(webSocket: WebSocket, text: String) { inbox += JsonParser.parseString(text).asJsonObject }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { opened += false; inbox += JsonObject().apply { addProperty("type", "failure:${response?.code}") } }
        })
        assertEquals(true, opened.poll(5, TimeUnit.SECONDS))
        if (path == "ws/$userId") repeat(50) { if (!server.hub.isOnline(userId)) Thread.sleep(20) }
        return ws to inbox
    }

    private fun LinkedBlockingQueue<JsonObject>.next(type: String): JsonObject {
        while (true) {
            val m = poll(5, TimeUnit.SECONDS) ?: throw AssertionError("keine Nachricht vom Typ $type")
            if (m.s("type") == type) return m
        }
    }

    @Test
    fun loginChecksPasswordTokenAndNewDevices() {
        val (userId, token) = account("Ada", "+491511000001", device = "phone-1")
        val fake = call("GET", "users/me", token).json!!.s("fake_number")!!

        assertEquals(401, call("GET", "users/me").code)
        assertEquals(401, call("GET", "users/me", "falsch").code)
        assertEquals(401, call("POST", "auth/login", body = mapOf("fake_number" to fake, "password" to "falsch", "device_fingerprint" to "phone-1")).code)

        // A second device must be confirmed with the SMS code first.
        val pending = call("POST", "auth/login", body = mapOf("fake_number" to fake, "password" to "geheim1", "device_fingerprint" to "tablet"))
        assertEquals(202, pending.code)
        assertEquals("sms", pending.json!!.s("auth_method"))
        assertNull(pending.json.s("access_token"))
        val session = pending.json.s("session_token")!!
        assertEquals(400, call("POST", "auth/devices/verify", body = mapOf("session_token" to session, "sms_code" to "000000x")).code)
        val verified = call("POST", "auth/devices/verify", body = mapOf("session_token" to session, "sms_code" to server.state.peekCode("device", session)))
        assertEquals(200, verified.code)
        assertEquals(userId, call("GET", "users/me", verified.json!!.s("access_token")).json!!.s("id"))
        assertEquals(200, call("POST", "auth/login", body = mapOf("fake_number" to fake, "password" to "geheim1", "device_fingerprint" to "tablet")).code)
        // The SMS fallback finds the account by the login as typed, here the phone number.
        val fallback = call("POST", "auth/login/sms-fallback", body = mapOf("fake_number" to "+491511000001", "password" to "geheim1", "device_fingerprint" to "watch"))
        assertEquals("sms", fallback.json!!.s("auth_method"))

        // While the account is online, a new device asks the other device, which approves with the password.
        val (_, inbox) = socket(userId, token)
        val asked = call("POST", "auth/login", body = mapOf("fake_number" to fake, "password" to "geheim1", "device_fingerprint" to "laptop"))
        assertEquals("messenger", asked.json!!.s("auth_method"))
        val poll = "auth/device-auth/poll?session_token=${asked.json.s("session_token")}"
        assertEquals("pending", call("GET", poll).json!!.s("status"))
        val requestId = inbox.next("device_auth_request").getAsJsonObject("payload").s("request_id")!!
        assertEquals(403, call("POST", "auth/device-auth/$requestId/approve", token, mapOf("password" to "falsch")).code)
        assertEquals(200, call("POST", "auth/device-auth/$requestId/approve", token, mapOf("password" to "geheim1")).code)
        val approved = call("GET", poll).json!!
        assertEquals("approved", approved.s("status"))
        assertEquals(200, call("GET", "users/me", approved.s("access_token")).code)
    }

    @Test
    fun registrationWithALicenceIsRefusedAndWithoutOneGoesThrough() {
        assertEquals(200, call("POST", "auth/register/otp", body = mapOf("phone_number" to "+491511000003")).code)
        val form = mapOf("phone_number" to "+491511000003", "name" to "Cleo", "password" to "geheim1", "sms_code" to server.state.peekCode("register", "+491511000003"))
        val refused = call("POST", "auth/register", body = form + mapOf("license_date" to "2026-01-31", "license_key" to "0123456789abcdef0123456789abcdef0123"))
        assertEquals(403, refused.code)
        assertTrue(refused.json!!.s("detail")!!.startsWith("Lizenz ungültig"))
        assertEquals(201, call("POST", "auth/register", body = form).code)
    }

    @Test
    fun webSocketRelaysAndKeepsMessagesForOfflineUsers() {
        val (a, tokenA) = account("Ada", "+491511000001")
        val (b, tokenB) = account("Ben", "+491511000002")

        val refused = LinkedBlockingQueue<Int>()
        client.newWebSocket(Request.Builder().url(server.baseUrl.replace("http", "ws") + "ws/$b?token=$tokenA").build(), object : WebSocketListener() {
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { refused += response?.code ?: -1 }
        })
        assertEquals(401, refused.poll(5, TimeUnit.SECONDS))

        val (wsA, inboxA) = socket(a, tokenA)
        val (wsB, inboxB) = socket(b, tokenB)
        wsA.send(gson.toJson(mapOf("type" to "typing", "receiver_id" to b, "payload" to emptyMap<String, Any>())))
        assertEquals(a, inboxB.next("typing").s("sender_id"))
        wsA.send(gson.toJson(mapOf("type" to "message", "receiver_id" to b, "payload" to mapOf("content_blob" to "v2:hallo", "client_message_id" to "c1"))))
        val ack = inboxA.next("message_sent").getAsJsonObject("payload")
        assertEquals("c1", ack.s("client_message_id"))
        val got = inboxB.next("message")
        assertEquals(a, got.s("sender_id"))
        assertEquals(ack.s("message_id"), got.getAsJsonObject("payload").s("message_id"))
        wsB.send(gson.toJson(mapOf("type" to "read_receipt", "receiver_id" to a, "payload" to mapOf("message_id" to ack.s("message_id")))))
        assertEquals(b, inboxA.next("read_receipt").s("sender_id"))

        // Ben goes offline; Ada's next message waits in the history for him.
        wsB.close(1000, null)
        Thread.sleep(300)
        wsA.send(gson.toJson(mapOf("type" to "message", "receiver_id" to b, "payload" to mapOf("content_blob" to "v2:später", "client_message_id" to "c2"))))
        val later = inboxA.next("message_sent").getAsJsonObject("payload").s("message_id")
        val history = JsonParser.parseString(call("GET", "chats/$a/messages?limit=10", tokenB).raw).asJsonArray
        assertEquals(listOf(later, ack.s("message_id")), history.map { it.asJsonObject.s("id") })
        assertEquals("v2:später", history[0].asJsonObject.s("content_blob"))
        assertEquals(a, history[0].asJsonObject.s("sender_id"))
        // Fetching counts as delivery, which the sender hears about.
        assertEquals(later, inboxA.next("delivered").getAsJsonObject("payload").s("message_id"))
        wsA.close(1000, null)
    }

    @Test
    fun theEchoBotAnswersAMessageInItsChat() {
        val (a, token) = account("Ada", "+491511000001")
        val bot = JsonParser.parseString(call("GET", "bots/search?q=echo", token).raw).asJsonArray.single().asJsonObject
        val botId = call("POST", "bots/${bot.s("fake_number")}/chat", token).json!!.s("bot_id")
        val (ws, inbox) = socket(a, token)
        ws.send(gson.toJson(mapOf("type" to "message", "receiver_id" to botId, "payload" to mapOf("content_blob" to "hallo", "client_message_id" to "c1"))))
        var answer = inbox.next("message")
        while (answer.s("sender_id") != botId) answer = inbox.next("message")
        assertEquals("Nachricht erhalten (text, 5 Zeichen)", answer.getAsJsonObject("payload").s("content_blob"))
        ws.close(1000, null)
    }

    @Test
    fun screenshotNoticeIsSkippedWhileBoughtStealthScreenshotsLast() {
        val (_, admin) = account("Admin", "+491511000009")
        val (a, tokenA) = account("Ada", "+491511000001")
        val (b, tokenB) = account("Ben", "+491511000002")
        assertEquals(204, call("PATCH", "admin/users/$a", admin, mapOf("styx" to 1000)).code)
        assertEquals(200, call("POST", "users/me/stealth-screenshots/buy", tokenA).code)
        val (wsA, _) = socket(a, tokenA)
        val (_, inboxB) = socket(b, tokenB)
        for (type in listOf("screenshot", "typing")) wsA.send(gson.toJson(mapOf("type" to type, "receiver_id" to b, "payload" to emptyMap<String, Any>())))
        // Ada's frames come in order: whatever Ben gets before her typing came before it.
        val got = mutableListOf<String?>()
        while (got.lastOrNull() != "typing") got += (inboxB.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("kein typing")).s("type")
        assertTrue("screenshot" !in got)
        assertEquals(Prices.STEALTH_SCREENSHOTS_COUNT - 1, call("GET", "users/me/stealth-screenshots", tokenA).json!!.i("remaining"))
        wsA.close(1000, null)
    }

    @Test
    fun liveChatGoesToTheCreatorAndViewersOfTheStream() {
        val (creator, creatorToken) = account("Cara", "+491511000011")
        val (_, viewerToken) = account("Vic", "+491511000012")
        val (wsC, inboxC) = socket(creator, creatorToken, "ws/live/$creator")
        wsC.send("""{"type":"chat_message","text":"Willkommen"}""")
        assertEquals("Willkommen", inboxC.next("chat_message").s("text"))

        val (wsV, inboxV) = socket(creator, viewerToken, "ws/live/$creator")
        wsV.send("""{"type":"chat_message","text":"Hallo Cara"}""")
        val heard = inboxC.next("chat_message")
        assertEquals(listOf("Hallo Cara", "Vic"), listOf(heard.s("text"), heard.s("user_name")))
        assertEquals("Hallo Cara", inboxV.next("chat_message").s("text"))
        wsC.close(1000, null); wsV.close(1000, null)
    }

    @Test
    fun styxChargesAnswer402WhenTooFewAndNothingIsEverPaid() {
        val (_, admin) = account("Admin", "+491511000009")
        val (userId, token) = account("Ada", "+491511000001")

        assertEquals(402, call("POST", "users/me/verification/buy", token).code)
        assertEquals(403, call("PATCH", "admin/users/$userId", token, mapOf("styx" to 5000)).code)
        assertEquals(204, call("PATCH", "admin/users/$userId", admin, mapOf("styx" to 5000)).code)
        assertEquals(204, call("POST", "users/me/verification/buy", token).code)
        assertEquals(400, call("POST", "users/me/verification/buy", token).code)
        assertEquals(204, call("PATCH", "admin/users/$userId", admin, mapOf("styx" to 1200)).code)

        val bought = call("POST", "users/me/stealth-screenshots/buy", token).json!!
        assertEquals(200L, bought.i("styx")?.toLong())
        assertEquals(Prices.STEALTH_SCREENSHOTS_COUNT, bought.i("remaining"))
        assertEquals(402, call("POST", "users/me/stealth-screenshots/buy", token).code)
        assertEquals(402, call("POST", "creator/styx/transfer", token, mapOf("amount" to 500, "direction" to "to_creator")).code)
        val moved = call("POST", "creator/styx/transfer", token, mapOf("amount" to 150, "direction" to "to_creator")).json!!
        assertEquals(listOf(50, 150), listOf(moved.i("new_user_styx"), moved.i("new_creator_styx")))

        val confirm = call("POST", "payments/play/confirm", token, mapOf("product_id" to "styx_1000", "purchase_token" to "x")).json!!
        assertEquals(listOf(0, 50), listOf(confirm.i("added"), confirm.i("styx")))
        assertEquals(50, call("GET", "users/me", token).json!!.i("styx"))

        val application = mapOf("bio" to "Musik", "age" to 30, "email" to "ada@example.org")
        assertEquals(402, call("POST", "creator/applications", token, application).code)
        assertEquals(204, call("PATCH", "admin/users/$userId", admin, mapOf("styx" to 1050)).code)
        assertEquals(200, call("POST", "creator/applications", token, application).code)
        assertEquals(50, call("GET", "users/me", token).json!!.i("styx"))
    }

    @Test
    fun nearbyRestoreChargesForAProfileTheAppHid() {
        val (_, admin) = account("Admin", "+491511000009")
        val (userId, token) = account("Ada", "+491511000001")
        val (benId, ben) = account("Ben", "+491511000002")
        assertEquals(200, call("PUT", "nearby/profile", ben, mapOf("user_id" to benId, "username" to "ben", "age" to 30, "gender" to "m")).code)
        // Ada hid Ben on her device only; the server never heard of it.
        val restore = mapOf("target_user_id" to benId)
        assertEquals(402, call("POST", "nearby/restore", token, restore).code)
        assertEquals(204, call("PATCH", "admin/users/$userId", admin, mapOf("styx" to 12)).code)
        assertEquals(7, call("POST", "nearby/restore", token, restore).json!!.i("styx_remaining"))
        assertEquals(404, call("POST", "nearby/restore", token, mapOf("target_user_id" to "niemand")).code)
    }

    @Test
    fun adminAccountIsAlsoModerator() {
        val admin = call("GET", "users/me", account("Admin", "+491511000009").second).json!!
        assertEquals(listOf(true, true), listOf(admin.get("is_admin").asBoolean, admin.get("is_moderator").asBoolean))
        assertEquals(false, call("GET", "users/me", account("Ada", "+491511000001").second).json!!.get("is_moderator").asBoolean)
    }

    @Test
    fun aChildIsRefusedWhatItsPermissionsWithhold() {
        val (parentId, parent) = account("Paula", "+491511000011")
        val (childId, child) = account("Kim", "+491511000012")
        val invite = call("POST", "family/invites", parent).json!!.s("invite_token")
        assertEquals(204, call("POST", "family/invites/accept", child, mapOf("token" to invite)).code)
        // The first permissions withhold Sparks and nearby, from the child only.
        assertEquals(403, call("GET", "vip/feed?type=spark", child).code)
        assertEquals(403, call("GET", "nearby/users", child).code)
        assertEquals(200, call("GET", "vip/feed?type=spark", parent).code)
        assertEquals(200, call("PATCH", "family/children/$childId/permissions", parent, mapOf("can_send_media" to false, "can_audio_call" to false)).code)
        assertEquals(403, call("POST", "media", child).code)
        // A voice call of the child ends at once instead of reaching the parent.
        val (ws, inbox) = socket(childId, child)
        ws.send("""{"type":"call_offer","receiver_id":"$parentId","payload":{"call_type":"VOICE","sdp":"x"}}""")
        assertEquals(parentId, inbox.next("call_end").s("sender_id"))
        ws.close(1000, null)
    }
}
