/*
 * Runs the image editor from Anna's chat with Bernd: pictures are chosen through the system
 * picker, which Robolectric's shadow activity answers, then edited, sent, and checked as decoded
 * uploads. Every media upload is answered with a fresh numbered address, and its file part is
 * decoded into a bitmap kept under that address. Sent socket messages carry that address, so a
 * message can be matched to its picture. The first test checks per-picture crops and that only the
 * first picture answers the reply. The second checks that text drawn on a picture that is not
 * shown at send time stays where it was placed. The third edits a pinned picture from the
 * full-screen viewer.
 */
package com.pellavio.app.imageeditor

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.pellavio.app.chatmedia.BerndsChat
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Several pictures picked in Anna's chat with Bernd, as the answer to his message, open together in
 * the image editor, the answering first one cut to 9:16: each is edited on its own (switched in the
 * strip), keeps its edits while another is shown, and all are uploaded and sent, the first as the
 * answer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiPictureEditorTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)
    /** Uploaded pictures by the address the server gave them. */
    private val uploaded = ConcurrentHashMap<String, Bitmap>()
    /**
     * Numbers the upload addresses, so each upload in a test gets its own: 1.jpg, then 2.jpg.
     */
    private val uploads = AtomicInteger()

    init {
        // The chat history holds Bernd's message m1, "Zeig mal", which the first test answers.
        app.answer("/api/chats/u2/messages") { MockResponse().setBody(JSONArray().put(chat.peer.historyItem("m1", "Zeig mal", 5)).toString()) }
        app.answer("/api/media") { req ->
            val url = "/uploads/image/${uploads.incrementAndGet()}.jpg"
            // The bitmap is decoded while the request is handled and kept under the address that
            // is returned.
            uploaded[url] = pictureOf(req)
            MockResponse().setBody(JSONObject().put("url", url).toString())
        }
    }

    /**
     * Reads the multipart boundary from the Content-Type header and walks the parts until the one
     * named "file". The body is cloned, so the recorded request's body is left unread.
     */
    private fun pictureOf(req: RecordedRequest): Bitmap {
        val boundary = req.getHeader("Content-Type")!!.substringAfter("boundary=")
        val bytes = MultipartReader(req.body.clone(), boundary).use { reader ->
            generateSequence { reader.nextPart() }.first { it.headers["Content-Disposition"]!!.contains("name=\"file\"") }.body.readByteArray()
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Writes a solid-colour PNG of the given size into the cache directory and returns its file
     * URI for the picker's answer.
     */
    private fun picture(name: String, w: Int, h: Int): Uri = Uri.fromFile(File(app.context.cacheDir, name).apply {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    private fun has(description: String) = app.compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    private fun tap(description: String) {
        // Each poll lets compose settle first, since the description may belong to a node that is
        // still being composed.
        app.waitUntil("\"$description\" on screen") { app.compose.waitForIdle(); has(description) }
        app.compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    }

    /**
     * The thumbnails are the clickable children of a scrollable parent. The strip counts as ready
     * once exactly two are present.
     */
    private fun thumbnails() = app.compose.onAllNodes(hasClickAction() and hasParent(hasScrollAction())).also { strip ->
        app.waitUntil("the picture strip") { app.compose.waitForIdle(); strip.fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun twoPickedPicturesAreEditedEachAndSentTogetherAsTheAnswer() {
        chat.open()
        app.waitUntil("Bernd's message") { app.compose.waitForIdle(); chat.shows("Zeig mal") }
        // The long press offers "Antworten", which sets m1 as the message being answered.
        app.compose.onAllNodesWithText("Zeig mal").onFirst().performTouchInput { longClick() }
        tap("Antworten")
        tap("Anhang")
        chat.click("Bild")
        // One landscape (160x120) and one portrait (100x200) picture, so crops and orientation are
        // easy to tell apart.
        val wide = picture("breit.png", 160, 120)
        val tall = picture("hoch.png", 100, 200)
        val activity = shadowOf(app.compose.activity)
        // The picker intent the app started. Its result is delivered back to it below.
        val pick = activity.nextStartedActivityForResult
        // Both pictures come through clipData, with the wide one first. The same wide URI is also
        // set as the intent's data.
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(wide).apply {
            clipData = ClipData.newRawUri("", wide).apply { addItem(ClipData.Item(tall)) }
        })
        app.waitUntil("the editor with both pictures") { app.compose.waitForIdle(); chat.shows("Bild 1 von 2") }

        // The second is cropped square.
        thumbnails()[1].performClick()
        app.waitUntil("the second picture") { app.compose.waitForIdle(); chat.shows("Bild 2 von 2") }
        tap("Crop")
        tap("Aspect ratio")
        chat.click("1:1")
        chat.click("Zuschnitt übernehmen")
        // The Undo action appears only after the crop is applied.
        app.waitUntil("the crop applied") { app.compose.waitForIdle(); has("Undo") }
        // Back on the first; the second keeps its crop.
        thumbnails()[0].performClick()
        app.waitUntil("the first picture") { app.compose.waitForIdle(); chat.shows("Bild 1 von 2") }
        // Keeps only the image messages sent over Bernd's socket.
        fun images() = chat.sentMessages().filter { it.optString("media_type") == "image" }
        tap("Send")
        app.waitUntil("both pictures over the socket") { app.compose.waitForIdle(); images().size == 2 }
        // Looks up each sent message's upload by its path after the server's base URL has been
        // removed.
        val byShape = images().associateBy { m ->
            val bmp = uploaded.getValue(m.getString("media_url").substringAfter(app.server.url("/").toString().trimEnd('/')))
            // Square means width and height differ by at most max(2, width/20), so 100x100
            // qualifies. 9:16 means |16·w − 9·h| ≤ 16; for example 90x160 gives 1440 − 1440 = 0.
            if (Math.abs(bmp.width - bmp.height) <= maxOf(2, bmp.width / 20)) "square" else if (Math.abs(bmp.width * 16 - bmp.height * 9) <= 16) "9:16" else "other"
        }
        // associateBy allows each shape key only once, so both shapes must be present. On failure
        // the message lists the uploaded sizes.
        assertEquals(uploaded.values.map { "${it.width}x${it.height}" }.toString(), setOf("square", "9:16"), byShape.keys)
        // Only the first picture answers the waiting message.
        assertEquals("m1", byShape.getValue("9:16").optString("reply_to_message_id"))
        // The square picture was sent without a reply reference.
        assertTrue(!byShape.getValue("square").has("reply_to_message_id"))
        // The chat menu is visible again, so the editor has closed after sending.
        app.waitUntil("back in the chat") { app.compose.waitForIdle(); has("Chat-Menü") }
    }

    @Test
    fun textOnAPictureNotShownWhenSendingStaysInItsPlace() {
        chat.open()
        app.waitUntil("Bernd's message") { app.compose.waitForIdle(); chat.shows("Zeig mal") }
        tap("Anhang")
        chat.click("Bild")
        val wide = picture("breit.png", 160, 120)
        val tall = picture("hoch.png", 100, 200)
        val activity = shadowOf(app.compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(wide).apply {
            clipData = ClipData.newRawUri("", wide).apply { addItem(ClipData.Item(tall)) }
        })
        app.waitUntil("the editor with both pictures") { app.compose.waitForIdle(); chat.shows("Bild 1 von 2") }
        // A text on the wide picture; the tall one is shown when sending.
        tap("Text")
        app.waitUntil("the text dialog") { app.compose.waitForIdle(); chat.shows("Text hinzufügen") }
        // Types into the text field of the dialog, not into the chat's input behind it.
        app.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("WWWWWWWW")
        chat.click("Hinzufügen")
        app.waitUntil("the text on the picture") { app.compose.waitForIdle(); !chat.shows("Text hinzufügen") && chat.shows("WWWWWWWW") }
        // Switches to the second picture, so the first one's text must be rendered while that
        // picture is not on screen.
        thumbnails()[1].performClick()
        app.waitUntil("the second picture") { app.compose.waitForIdle(); chat.shows("Bild 2 von 2") }
        tap("Send")
        app.waitUntil("both pictures uploaded") { app.compose.waitForIdle(); uploaded.size == 2 }
        // Picks the landscape upload, the one that carries the text.
        val bmp = uploaded.values.first { it.width > it.height }
        // The red text starts where it was placed: a fifth from the left, 30 % from the top.
        val red = (0 until bmp.width).flatMap { x -> (0 until bmp.height).map { y -> x to y } }.filter { (x, y) -> Color.red(bmp.getPixel(x, y)) > 160 }
        // The leftmost red pixel must not lie left of width/6 and the topmost not above height/4;
        // at 160x120 that is x ≥ 26 and y ≥ 30.
        assertTrue(red.minOf { it.first } >= bmp.width / 6 && red.minOf { it.second } >= bmp.height / 4)
    }

    @Test
    fun pinnedChatPictureEditedWithATextIsSentAsAPicture() {
        // PNG bytes the server delivers for the pinned picture's address.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.answer("/uploads/image/see.png") { MockResponse().setHeader("Content-Type", "image/png").setBody(okio.Buffer().write(png.toByteArray())) }
        // The history holds a single pinned image from Bernd, ten minutes old (600 seconds).
        app.answer("/api/chats/u2/messages") {
            MockResponse().setBody(JSONArray().put(JSONObject().put("id", "m2").put("sender_id", "u2").put("receiver_id", "u1").put("media_type", "image")
                .put("media_url", "/uploads/image/see.png").put("is_pinned", true).put("timestamp", java.time.Instant.now().minusSeconds(600).toString())).toString())
        }
        chat.open()
        // Waits until the pinned flag has reached the local store, so the pinned list can show it.
        app.waitUntil("the pinned picture") { runBlocking { app.viewModel.messageDao.getMessageById("m2") }?.isPinned == true }
        // From the pinned items into the full-screen viewer, and from there (its second of three unlabelled buttons) into the editor.
        tap("Chat-Menü")
        chat.click("Angepinnte Elemente")
        app.waitUntil("the pinned list") { app.compose.waitForIdle(); has("Im Chat zeigen") }
        // Clicks the clickable row that contains the "Im Chat zeigen" icon.
        app.compose.onNode(hasClickAction() and hasAnyDescendant(hasContentDescription("Im Chat zeigen"))).performClick()
        // Finds the topmost dialog, taken as the viewer, on each call. It collects the viewer's
        // unlabelled clickable nodes, sorted from left to right.
        val buttons = {
            val viewer = app.compose.onAllNodes(isDialog()).fetchSemanticsNodes().last().id
            app.compose.onAllNodes(hasClickAction() and hasAnyAncestor(SemanticsMatcher("the viewer") { it.id == viewer })).fetchSemanticsNodes()
                .filter { it.config.getOrNull(SemanticsProperties.ContentDescription) == null && it.config.getOrNull(SemanticsProperties.Text) == null }
                .sortedBy { it.boundsInRoot.left }
        }
        app.waitUntil("the full-screen viewer") { app.compose.waitForIdle(); buttons().size == 3 }
        // The second button from the left opens the editor.
        val edit = buttons()[1].id
        app.compose.onNode(SemanticsMatcher("edit") { it.id == edit }).performClick()
        // The editor's title shows that the picture has opened in it.
        app.waitUntil("the editor") { app.compose.waitForIdle(); chat.shows("Bild bearbeiten") }
        tap("Text")
        app.waitUntil("the text dialog") { app.compose.waitForIdle(); chat.shows("Text hinzufügen") }
        app.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("WWWWWWWW")
        chat.click("Hinzufügen")
        app.waitUntil("the text on the picture") { app.compose.waitForIdle(); !chat.shows("Text hinzufügen") && chat.shows("WWWWWWWW") }
        tap("Send")
        // Waits for the image message sent over Bernd's socket after the upload.
        app.waitUntil("the picture over the socket") { app.compose.waitForIdle(); chat.sentMessages().any { it.optString("media_type") == "image" } }
        val sent = chat.sentMessages().first { it.optString("media_type") == "image" }
        // The message's address leads to the uploaded bitmap, which is checked for the red text.
        val bmp = uploaded.getValue(sent.getString("media_url").substringAfter(app.server.url("/").toString().trimEnd('/')))
        // The red text stands on the blue picture.
        assertTrue((0 until bmp.width).any { x -> (0 until bmp.height).any { y -> Color.red(bmp.getPixel(x, y)) > 160 } })
    }
}
