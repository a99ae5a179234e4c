/*
 * Checks, against a local MockWebServer, the HTTP requests that ApiService builds and how it reads
 * the answers, for login, scheduled messages, chat and nearby history, and multipart uploads. Each
 * test queues its canned responses up front. MockWebServer hands them out first in, first out, so
 * the nth call gets the nth queued answer. takeRequest then returns the recorded requests in that
 * same order. The asserts pin down the method, the path with its query, the Authorization header,
 * the snake_case JSON keys, and which optional fields are left out.
 */
package com.pellavio.app.data.network.api

import com.google.gson.JsonParser
import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.NearbySendMessageRequest
import com.pellavio.app.data.network.ScheduleMessageRequest
import com.pellavio.app.data.network.UserLoginRequest
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Wire contract of the calls behind login, messaging and media upload, as a server sees them. */
class ApiServiceContractTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and
     * response queue; tearDown shuts it down.
     */
    private val server = MockWebServer()
    /**
     * Endpoint paths resolve under the /api/ base URL, so every recorded path is expected to start
     * with /api/.
     */
    private val api: ApiService = Retrofit.Builder()
        .baseUrl(server.url("/api/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /**
     * Shutting the server down after each test frees its port and drops any answers that were
     * queued but never used.
     */
    @After
    fun tearDown() = server.shutdown()

    /**
     * Adds one JSON answer to the end of the server's queue, with status 200 unless another code
     * is given.
     */
    private fun json(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body))

    /**
     * readUtf8 takes the bytes out of the recorded body buffer, so a request's body can be read
     * only once; the parse fails if the body is not a JSON object.
     */
    private fun RecordedRequest.jsonBody() = JsonParser.parseString(body.readUtf8()).asJsonObject

    @Test
    fun login_sendsCredentials_andReadsNewDeviceAnswerOrTokens() = runBlocking {
        // The 202 answer goes to the first login call and the 200 token answer goes to the second,
        // matching the order of the calls below.
        json("""{"new_device":true,"session_token":"sess-1","auth_method":"messenger"}""", code = 202)
        json("""{"access_token":"jwt","token_type":"bearer","user_id":"u1"}""")

        // The third constructor argument is the device fingerprint; the two-argument call further
        // down leaves it out.
        val pending = api.login(UserLoginRequest("F-123", "geheim", "fp-9"))
        // A 202 counts as success and its body is still parsed, so the new-device fields can be
        // read from pending.body().
        assertEquals(202, pending.code())
        with(pending.body()!!) {
            assertTrue(newDevice)
            assertEquals("sess-1", sessionToken)
            assertEquals("messenger", authMethod)
            // The 202 JSON has no access_token, so the field comes back as null rather than empty.
            assertNull(accessToken)
        }
        // takeRequest blocks until a request has been recorded and returns the first login, before
        // the second one is made.
        val sent = server.takeRequest()
        assertEquals("POST", sent.method)
        assertEquals("/api/auth/login", sent.path)
        val body = sent.jsonBody()
        // Kotlin camelCase properties must go out under the snake_case keys that the server reads.
        assertEquals("F-123", body["fake_number"].asString)
        assertEquals("geheim", body["password"].asString)
        assertEquals("fp-9", body["device_fingerprint"].asString)

        // This answer has no new_device key, so newDevice is expected to read as false.
        with(api.login(UserLoginRequest("F-123", "geheim")).body()!!) {
            assertFalse(newDevice)
            assertEquals("jwt", accessToken)
            assertEquals("u1", userId)
        }
        // A missing fingerprint is left out instead of being sent as null.
        assertFalse(server.takeRequest().jsonBody().has("device_fingerprint"))
    }

    @Test
    fun scheduledMessages_carryBearerHeader_snakeCaseBody_andListBack() = runBlocking {
        // Three answers are queued for schedule, list and cancel, in the order the calls are made.
        json("""{"id":"s1","chat_id":"c1","content":"v3:abc","scheduled_at":"2030-01-01T10:00:00"}""")
        json("""[{"id":"s1","chat_id":"c1","content":"v3:abc","media_type":"text","scheduled_at":"2030-01-01T10:00:00"}]""")
        // The cancel answer is a bare 204 with no body.
        server.enqueue(MockResponse().setResponseCode(204))

        // The caller passes the full "Bearer …" string, and it is expected to reach the server
        // unchanged as the Authorization header.
        api.scheduleMessage(
            "Bearer jwt",
            ScheduleMessageRequest(
                chatId = "c1", content = "v3:abc", scheduledAt = "2030-01-01T10:00:00",
                clientId = "client-1", replyToMessageId = "m7",
            ),
        )
        val scheduled = server.takeRequest()
        assertEquals("/api/messages/scheduled", scheduled.path)
        assertEquals("Bearer jwt", scheduled.getHeader("Authorization"))
        val body = scheduled.jsonBody()
        assertEquals("c1", body["chat_id"].asString)
        assertEquals("client-1", body["client_id"].asString)
        assertEquals("m7", body["reply_to_message_id"].asString)
        // media_type was not given in the request, yet "text" is sent, so the request type
        // supplies it as a default.
        assertEquals("text", body["media_type"].asString)
        // replyToContent was not set, and a null field is expected to produce no key at all.
        assertFalse(body.has("reply_to_content"))

        // The list answer is parsed into message objects; its single entry must keep the scheduled
        // time as the same string.
        val list = api.getScheduledMessages("Bearer jwt").body()!!
        assertEquals("2030-01-01T10:00:00", list.single().scheduledAt)
        assertEquals("GET", server.takeRequest().method)

        // An empty 204 answer still counts as success for the cancel call.
        assertTrue(api.cancelScheduledMessage("Bearer jwt", "s1").isSuccessful)
        // The id passed to cancel becomes the last path segment of the DELETE.
        with(server.takeRequest()) {
            assertEquals("DELETE", method)
            assertEquals("/api/messages/scheduled/s1", path)
        }
    }

    @Test
    fun chatHistory_pagesBeforeOldestId_andNearbyMessagesAreSentAndFetched() = runBlocking {
        // The queued order is chat page, empty group page, nearby send, then nearby fetch.
        json("""[{"id":"m2","sender_id":"p","receiver_id":"me","content_blob":"v3:xyz","timestamp":"2030-01-01T10:00:00","is_pinned":true}]""")
        json("[]")
        json("""{"id":"n1","match_id":"m1","sender_id":"me","media_url":"/u/a.jpg","media_type":"image","view_mode":"once","view_count":0,"created_at":"2030-01-01T10:00:00"}""")
        json("""[{"id":"n0","match_id":"m1","sender_id":"p","content":"Hallo","created_at":"2030-01-01T09:00:00"}]""")

        // The arguments are chat id, page size, and the id to page before; they become the limit
        // and before query parameters, in that order.
        val page = api.getMessages("c1", 50, "m9").body()!!.single()
        assertEquals("v3:xyz", page.contentBlob)
        assertTrue(page.isPinned)
        // Fields the server leaves out fall back to their defaults.
        assertEquals("text", page.mediaType)
        assertEquals("/api/chats/c1/messages?limit=50&before=m9", server.takeRequest().path)
        // No before id is given here, so the query holds only limit.
        api.getGroupMessages("g1", 50)
        assertEquals("/api/groups/g1/messages?limit=50", server.takeRequest().path)

        // The content is an empty string while the media fields are filled in; the answer for this
        // call has no content key.
        val sent = api.sendNearbyMessage(
            "m1",
            NearbySendMessageRequest(content = "", media_url = "/u/a.jpg", media_type = "image", view_mode = "once"),
        ).body()!!
        assertEquals("once", sent.viewMode)
        // The answer carries no content field, so the parsed value is null even though an empty
        // string was sent.
        assertNull(sent.content)
        with(server.takeRequest()) {
            assertEquals("POST", method)
            assertEquals("/api/nearby/matches/m1/messages", path)
            val body = jsonBody()
            assertEquals("/u/a.jpg", body["media_url"].asString)
            assertEquals("once", body["view_mode"].asString)
            // previewUrl was not set, so no preview_url key is sent.
            assertFalse(body.has("preview_url"))
        }

        val fetched = api.getNearbyMessages("m1").body()!!.single()
        assertEquals("Hallo", fetched.content)
        // The fetched message has no view_mode, so it is expected to fall back to "permanent".
        assertEquals("permanent", fetched.viewMode)
        assertEquals("GET", server.takeRequest().method)
    }

    @Test
    fun mediaUpload_isMultipartWithTypeAndFile_returnsUrl_optionalPartsLeftOut() = runBlocking {
        // The answers are a success with a URL, a body-less 413, then the status creation.
        json("""{"url":"/media/image/abc.jpg"}""")
        server.enqueue(MockResponse().setResponseCode(413))
        json("""{"id":"st1","media_url":"/media/status/x.mp4"}""")

        // file() is a local function, so each upload gets a freshly built file part.
        val type = "image".toRequestBody("text/plain".toMediaType())
        fun file() = MultipartBody.Part.createFormData("file", "foto.jpg", byteArrayOf(1, 2, 3).toRequestBody("image/jpeg".toMediaType()))

        val ok = api.uploadMedia(type, file())
        // The upload answer is read as a map, and its "url" entry holds the stored media path.
        assertEquals("/media/image/abc.jpg", ok.body()?.get("url"))
        with(server.takeRequest()) {
            assertEquals("/api/media", path)
            assertTrue(getHeader("Content-Type")!!.startsWith("multipart/form-data"))
            val multipart = body.readUtf8()
            // The pattern finds the part named "type", skips its header lines up to the blank CRLF
            // line, and requires its content to be exactly "image".
            assertTrue(Regex("name=\"type\"[^\\n]*\r\n(.+\r\n)*\r\nimage\r\n").containsMatchIn(multipart))
            assertTrue(multipart.contains("name=\"file\"; filename=\"foto.jpg\""))
        }

        // On a 413 the call is not successful and body() is null; the answer is not turned into an
        // empty result.
        val tooLarge = api.uploadMedia(type, file())
        assertFalse(tooLarge.isSuccessful)
        assertNull(tooLarge.body())
        // This drains the recorded 413 upload, so the next takeRequest returns the status request.
        server.takeRequest()

        // Status without music or link: only the four given parts reach the server.
        val text = { v: String -> v.toRequestBody("text/plain".toMediaType()) }
        // Only four parts are passed; the optional ones are left out and must add no part to the
        // body.
        api.createStatus(text("24"), text("video"), file(), text("false"))
        // This collects every part name in the order it appears in the multipart body, so both the
        // order and the absence of extra parts are checked.
        val parts = Regex("form-data; name=\"([a-z_]+)\"").findAll(server.takeRequest().body.readUtf8()).map { it.groupValues[1] }.toList()
        assertEquals(listOf("duration_hours", "media_type", "file", "as_lethe_team"), parts)
    }
}
