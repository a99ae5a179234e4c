package com.pellavio.app.chatmedia

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import coil.imageLoader
import coil.request.ImageRequest
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.SendCodeMessageAction
import com.pellavio.app.ui.SendDocumentMessage
import com.pellavio.app.ui.retryUploadJob
import com.pellavio.app.ui.runMultiImageUploadJob
import com.pellavio.app.ui.sendRecordedVoiceMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Media in the one-to-one chat of Anna (the app, u1) with Bernd (u2): photos, voice messages,
 * documents and code go through the upload endpoint and then over the chat socket; GIFs come from
 * the GIPHY address the server names; the chat's media gallery adds the server's older media.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatMediaJobsTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)
    /**
     * Numbers the uploads so each stored path is unique; it is atomic because the mock server's
     * handler thread increments it.
     */
    private val uploads = AtomicInteger()
    @Volatile private var uploadCode = 200
    private val files = mutableMapOf<String, String>()

    init {
        app.answer("/api/chats/u2/messages", "[]")
        app.answer("/api/media") { req ->
            if (uploadCode != 200) MockResponse().setResponseCode(uploadCode).setBody("""{"detail":"voll"}""")
            else {
                // With type "image", counter value 1 and file name a.jpg, the path is
                // /uploads/image/1-a.jpg.
                val path = "/uploads/${typeOf(req)}/${uploads.incrementAndGet()}-${fileNameOf(req)}"
                // Skips past the end of the first part's headers, then past the next blank line,
                // and cuts at the following boundary. What is kept is the body of the second
                // multipart part; if there is no blank line at all, an empty string is stored.
                files[path] = bodyOf(req).substringAfter("\r\n\r\n", "").substringAfter("\r\n\r\n").substringBefore("\r\n--")
                MockResponse().setBody(JSONObject().put("url", path).toString())
            }
        }
        // The server names itself as the GIPHY address (under /giphy/).
        app.answer("/api/giphy/key") { MockResponse().setBody(JSONObject().put("api_key", "k-1").put("base_url", app.server.url("/giphy/").toString()).toString()) }
        // The GIF's display URL points at an outside host; the test only compares it as text.
        app.answer("/giphy/v1/gifs/trending", """{"data":[{"id":"g1","title":"Winken","images":{"fixed_width":{"url":"https://media.example/g1.gif"}}}]}""")
        // Paths never stored (for example after a failed upload) get 404.
        app.answer("/uploads/*") { req -> files[req.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404) }
    }

    /**
     * Reads a clone, so the recorded body is not consumed and these helpers can parse the same
     * request several times.
     */
    private fun bodyOf(req: RecordedRequest) = req.body.clone().readUtf8()
    /**
     * Finds the part named "type", skips its remaining header lines up to the blank line, and
     * captures the first body line, such as "image" or "file". The !! throws if the request has no
     * such part.
     */
    private fun typeOf(req: RecordedRequest) = Regex("name=\"type\"\\r\\n(?:.+\\r\\n)*\\r\\n(.*)\\r\\n").find(bodyOf(req))!!.groupValues[1]
    /**
     * Takes the file name from the file part's Content-Disposition header; the !! throws if the
     * part is missing.
     */
    private fun fileNameOf(req: RecordedRequest) = Regex("name=\"file\"; filename=\"([^\"]+)\"").find(bodyOf(req))!!.groupValues[1]

    private fun sentMessages(mediaType: String) = chat.sentMessages().filter { it.optString("media_type") == mediaType }

    /** The status line, or the snackbar that shows and then clears it. */
    private fun toldUser(text: String) = app.viewModel.statusMessage.value == text || chat.shows(text)

    /**
     * The socket must be up before sending, since the assertions wait for frames on it.
     */
    private fun signedInWithSocket() {
        app.awaitSignedIn()
        app.waitUntil("the chat socket") { chat.peer.connected }
    }

    /**
     * Writes a solid 64×48 PNG into the cache; the photo test expects it to go up as JPEG.
     */
    private fun png(name: String): File = File(app.context.cacheDir, name).apply {
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The screens start these jobs in their own scope; the test waits for their results instead. */
    private fun inBackground(job: suspend () -> Unit) { CoroutineScope(Dispatchers.IO).launch { job() } }

    /**
     * Blocks on the DAO so assertions can read the stored message by its client id.
     */
    private fun row(clientId: String) = runBlocking { app.viewModel.messageDao.getMessageByClientId(clientId) }

    @Test
    fun photoIsUploadedAsJpegAndSentAndAFailedUploadKeepsItsPlaceholder() {
        signedInWithSocket()
        app.viewModel.sendMediaMessage("u2", Uri.fromFile(png("urlaub.png")), "image")
        app.waitUntil("the photo over the socket") { sentMessages("image").isNotEmpty() }
        val sent = sentMessages("image").single()
        val upload = app.sent("POST /api/media").single()
        assertEquals("image", typeOf(upload))
        assertTrue(bodyOf(upload).contains("Content-Type: image/jpeg"))
        assertTrue(sent.getString("media_url").startsWith(app.server.url("/uploads/image/").toString()))
        val clientId = sent.getString("client_message_id")
        // The local row carries the uploaded URL, the same one that went over the socket.
        assertEquals(sent.getString("media_url"), row(clientId)!!.mediaUrl)
        // A successful upload leaves no entry in the progress map.
        assertTrue(app.viewModel.imageUploadProgress.value.isEmpty())

        // The server refuses the next one: its placeholder stays, marked failed, and nothing is sent.
        uploadCode = 500
        app.viewModel.sendMediaMessage("u2", Uri.fromFile(png("zweites.png")), "image")
        app.waitUntil("the failed upload") { app.viewModel.failedUploads.value.isNotEmpty() }
        val failedId = app.viewModel.failedUploads.value.keys.single()
        // -2f is the progress value this test expects for a failed upload's id.
        assertEquals(-2f, app.viewModel.imageUploadProgress.value[failedId])
        app.waitUntil("the message about it") { toldUser("Upload fehlgeschlagen (500)") }
        // The placeholder row still exists but has no media URL, because the upload never returned
        // one.
        assertNull(row(failedId)!!.mediaUrl)
        // Still only the first photo went over the socket.
        assertEquals(1, sentMessages("image").size)
    }

    @Test
    fun recordedVoiceMessageIsUploadedAndKeepsItsWaveform() {
        signedInWithSocket()
        // 4000 bytes of a repeating pattern 0..250 give the job a non-empty recording to upload.
        val recording = File(app.context.cacheDir, "voice_1.m4a").apply { writeBytes(ByteArray(4000) { (it % 251).toByte() }) }
        // 80 amplitudes rising evenly from 0 to 79/80.
        val bars = com.pellavio.app.data.local.WaveformData(FloatArray(80) { it / 80f })
        val vm = app.viewModel
        inBackground { sendRecordedVoiceMessage(vm, recording, false, 0.9f, bars, false, "u2", null, null, null, null) }
        // Either the plain or the end-to-end-encrypted audio type counts as the voice message.
        fun voice() = sentMessages("audio") + sentMessages("audio_e2ee")
        app.waitUntil("the voice message over the socket") { voice().isNotEmpty() }
        val url = voice().single().getString("media_url")
        // The upload's type field matches the media_type sent over the socket.
        assertEquals(voice().single().getString("media_type"), typeOf(app.sent("POST /api/media").single()))
        // The bars drawn while recording now belong to the uploaded message; the recording is gone.
        assertTrue(app.viewModel.waveformMap.value[url]!!.amplitudes.contentEquals(bars.amplitudes))
        assertTrue(!recording.exists())
        // -1f is the voice progress value expected once the upload has finished.
        assertEquals(-1f, app.viewModel.voiceUploadProgress.value)

        // A refused upload drops the voice message again and tells why.
        uploadCode = 413
        val second = File(app.context.cacheDir, "voice_2.m4a").apply { writeBytes(ByteArray(100)) }
        inBackground { sendRecordedVoiceMessage(vm, second, false, 0.9f, null, false, "u2", null, null, null, null) }
        app.waitUntil("the refusal") { toldUser("Upload fehlgeschlagen (413)") }
        val rows = runBlocking { app.viewModel.messageDao.getRecentMessagesForChat("u2", 50) }
        // Of the chat's 50 most recent rows, only the first voice message remains; the refused one
        // was removed.
        assertEquals(1, rows.count { it.mediaType == "audio" || it.mediaType == "audio_e2ee" })
    }

    @Test
    fun aRefusedVoiceMessageKeepsItsRecordingForItsRetry() {
        signedInWithSocket()
        uploadCode = 413
        val recording = File(app.context.cacheDir, "voice_3.m4a").apply { writeBytes(ByteArray(4000) { (it % 251).toByte() }) }
        val vm = app.viewModel
        inBackground { sendRecordedVoiceMessage(vm, recording, false, 0.9f, null, false, "u2", null, null, null, null) }
        app.waitUntil("the voice message kept for its retry") { vm.failedUploads.value.isNotEmpty() }
        // The recording file is kept so the retry can upload it again.
        assertTrue(recording.exists())
        // The failedUploads entry pairs the client id with what retryUploadJob needs to repeat the
        // upload.
        val (clientId, pending) = vm.failedUploads.value.entries.single().toPair()
        uploadCode = 200
        // The server now accepts uploads, so the same pending upload is retried.
        inBackground { vm.retryUploadJob(clientId, pending) }
        app.waitUntil("the voice message over the socket") { (sentMessages("audio") + sentMessages("audio_e2ee")).isNotEmpty() }
    }

    @Test
    fun aRetriedMultiImageUploadSendsAllItsPictures() {
        signedInWithSocket()
        uploadCode = 500
        val vm = app.viewModel
        val pictures = listOf(Uri.fromFile(png("berg.png")), Uri.fromFile(png("see.png")))
        // "multi-1" is the client id under which the failed job is later found in failedUploads.
        inBackground { vm.runMultiImageUploadJob(pictures, "multi-1", "u2", false, null, null, null, null) }
        app.waitUntil("the failed upload") { vm.failedUploads.value.containsKey("multi-1") }
        uploadCode = 200
        // getValue throws if the entry is gone, so the retry always receives the stored pending
        // upload.
        inBackground { vm.retryUploadJob("multi-1", vm.failedUploads.value.getValue("multi-1")) }
        app.waitUntil("the pictures over the socket") { sentMessages("multi_image").isNotEmpty() }
        // media_url holds a JSON array of URLs, one for each of the two pictures.
        assertEquals(2, JSONArray(sentMessages("multi_image").single().getString("media_url")).length())
    }

    @Test
    fun codeFileIsSentWithItsPreview() {
        signedInWithSocket()
        // As the chat's code picker hands it on: a file over the 8000-character preview.
        val code = (1..1000).joinToString("\n") { "val x$it = $it" }
        val file = app.viewModel.createCodeFile(app.context, "Zahlen.kt", code)
        val vm = app.viewModel
        inBackground { SendCodeMessageAction(vm, Uri.fromFile(file), "u2", false)() }
        app.waitUntil("the code message over the socket") { sentMessages("code").isNotEmpty() }
        // A code file goes up with the upload type "file".
        assertEquals("file", typeOf(app.sent("POST /api/media").single()))
        val clientId = sentMessages("code").single().getString("client_message_id")
        val content = JSONObject(row(clientId)!!.content!!)
        // endsWith allows for anything put in front of the name given to createCodeFile.
        assertTrue(content.getString("file_name").endsWith("Zahlen.kt"))
        assertTrue(content.getBoolean("truncated"))
        // The preview is cut to exactly 8000 characters, and the truncated flag records the cut.
        assertEquals(8000, content.getString("preview").length)
    }

    @Test
    fun gifsComeFromTheGiphyAddressTheServerNames() {
        app.awaitSignedIn()
        // As the GIF picker does when it opens (the start's own fetch may run before the home server is set).
        app.viewModel.fetchGiphyApiKey()
        // "k-1" is the key the init block's /api/giphy/key stub returns.
        app.waitUntil("the GIPHY key") { app.viewModel.giphyApiKey.value == "k-1" }
        app.viewModel.loadTrendingGifs()
        app.waitUntil("the trending GIFs") { app.viewModel.trendingGifs.value.isNotEmpty() }
        // displayUrl is taken from the GIF's fixed_width image URL.
        assertEquals("https://media.example/g1.gif", app.viewModel.trendingGifs.value.single().displayUrl)
        // The key the server named goes along as the api_key query parameter.
        assertEquals("k-1", app.sent("GET /giphy/v1/gifs/trending").single().requestUrl!!.queryParameter("api_key"))
    }

    @Test
    fun aGifFromAnotherServerIsFetchedWithoutTheSessionToken() {
        app.awaitSignedIn()
        // A second server on its own port; it answers 404, since only the request's headers are
        // examined.
        val gifHost = MockWebServer().apply { enqueue(MockResponse().setResponseCode(404)); start() }
        try {
            // The app's image loader fetches a GIPHY result from GIPHY's own media address.
            app.context.imageLoader.enqueue(ImageRequest.Builder(app.context).data(gifHost.url("/g1.gif").toString()).build())
            app.waitUntil("the GIF's request") { gifHost.requestCount > 0 }
            // takeRequest waits up to one second for the recorded request; it must carry no
            // Authorization header.
            assertNull(gifHost.takeRequest(1, TimeUnit.SECONDS)!!.getHeader("Authorization"))
        } finally {
            // Shutting down in finally frees the second server even when an assertion fails.
            gifHost.shutdown()
        }
    }
}
