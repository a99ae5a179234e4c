/*
 * Drives one chat's attach sheet under Robolectric and Compose against a mock server, and checks
 * what reaches that server, the socket and the local database. The sticker endpoint serves the
 * `stickers` array on GET and answers uploads with ids from `newStickers`, or fails them with
 * `stickerUploadCode`. Helpers answer the captured file-picker request, draw test pictures, and
 * cut the PNG, JPEG or GIF out of recorded multipart bodies so their pixels or frames can be
 * checked. Each test opens the chat, then the sticker panel or an editor, and waits for each
 * screen before tapping.
 */
package com.pellavio.app.stickers

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onLast
import com.pellavio.app.chatmedia.BerndsChat
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Own stickers and the sketch in Anna's (u1) chat with Bernd (u2): the sticker panel of the
 * attach sheet sends, deletes and creates stickers (from a picture, freed from its background, or
 * from a GIF file); a sketch drawn from the attach sheet is sent as a picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerJobsTest {
    /**
     * The rule starts the server and the activity only after construction, so the answers
     * registered in `init` below are already in place when the app's first requests arrive.
     */
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)
    /**
     * The server's dispatcher thread reads this list while the test thread writes it, so every
     * access is wrapped in `synchronized(stickers)`.
     */
    private val stickers = JSONArray()
    /**
     * Read on the server thread, hence volatile; any value other than 200 makes every upload fail
     * with that code.
     */
    @Volatile private var stickerUploadCode = 200
    /**
     * Id counter for uploads: the first successful upload is answered as s9.
     */
    private val newStickers = AtomicInteger(8)

    init {
        app.answer("/api/chats/u2/messages", "[]")
        // One path serves both verbs: GET returns the current array, any other method fails or
        // yields a fresh id, and uploads never extend the array, so a later GET would not list
        // them.
        app.answer("/api/stickers") { req ->
            when {
                req.method == "GET" -> MockResponse().setBody(synchronized(stickers) { stickers.toString() })
                // Checked before the id is taken, so a refused upload does not advance the
                // counter.
                stickerUploadCode != 200 -> MockResponse().setResponseCode(stickerUploadCode).setBody("""{"detail":"voll"}""")
                else -> newStickers.incrementAndGet().let { MockResponse().setBody(JSONObject().put("id", "s$it").put("url", "/uploads/stickers/s$it").toString()) }
            }
        }
        // The trailing `*` matches any sticker id, so a delete such as /api/stickers/s1 gets an
        // empty 200.
        app.answer("/api/stickers/*", "")
        app.answer("/api/media") { MockResponse().setBody("""{"url":"/uploads/image/1.jpg"}""") }
    }

    private fun shows(text: String) = chat.shows(text)
    /**
     * fetchSemanticsNodes returns an empty list instead of failing, which makes this usable as a
     * polling check.
     */
    private fun showsIcon(desc: String) = app.compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) {
        app.waitUntil("\"$text\"") { shows(text) }
        // When the text appears more than once, the last node in tree order is tapped.
        app.compose.onAllNodesWithText(text).onLast().performClick()
    }

    /**
     * Messages the app sent over the socket, narrowed to one media_type such as "sticker" or
     * "image".
     */
    private fun sentMessages(mediaType: String) = chat.sentMessages().filter { it.optString("media_type") == mediaType }

    private fun openStickerPanel() {
        app.compose.onNodeWithContentDescription("Anhang").performClick()
        click("Sticker")
        app.waitUntil("the sticker panel") { shows("Meine Sticker") }
    }

    /** Answers the file picker the app just opened with [file]. */
    private fun pick(file: File) {
        // The shadow records startActivityForResult calls; peek leaves the request queued, while
        // nextStartedActivityForResult consumes it.
        val activity = shadowOf(app.compose.activity)
        app.waitUntil("the file picker") { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        // Makes sure the queued request is a content picker, so the result is not delivered to
        // some other launch.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** A blue square on a white ground. */
    private fun picture(name: String): File = File(app.context.cacheDir, name).apply {
        // 60×60 white with blue at x and y 20..39, so the centre pixel (30,30) is blue and the
        // corners are white.
        val bmp = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (x in 20 until 40) for (y in 20 until 40) bmp.setPixel(x, y, Color.BLUE)
        // PNG at quality 100 is lossless, so the exact colours reach the app.
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * clone() reads a copy of the recorded body, so the same request can be read again by later
     * helpers.
     */
    private fun uploadedBytes(req: RecordedRequest): ByteArray = req.body.clone().readByteArray()

    /**
     * Decodes the body as Latin-1 so each byte maps to one char, keeps what lies before the first
     * blank line and drops its first line (the boundary), leaving the part headers; without a
     * blank line the result is "".
     */
    private fun partHeader(req: RecordedRequest) = String(uploadedBytes(req), Charsets.ISO_8859_1).substringBefore("\r\n\r\n", "").substringAfter("\r\n")

    @Test
    fun ownStickerIsSentFromThePanelAndALongPressDeletesIt() {
        // Seeded before the chat opens so the panel's first GET lists s1.
        synchronized(stickers) { stickers.put(JSONObject().put("id", "s1").put("url", "/uploads/stickers/s1")) }
        chat.open()
        openStickerPanel()
        app.waitUntil("the own sticker") { showsIcon("Sticker 1") }
        app.compose.onNodeWithContentDescription("Sticker 1").performClick()
        app.waitUntil("the sticker over the socket") { sentMessages("sticker").isNotEmpty() }
        val sent = sentMessages("sticker").single()
        assertEquals("/uploads/stickers/s1", sent.getString("media_url"))
        // The row is found by the client message id the socket message carried, so the sticker
        // must also be stored locally with the same type and URL.
        val row = runBlocking { app.viewModel.messageDao.getMessageByClientId(sent.getString("client_message_id")) }
        assertEquals("sticker" to "/uploads/stickers/s1", row!!.mediaType to row.mediaUrl)

        openStickerPanel()
        app.waitUntil("the own sticker") { showsIcon("Sticker 1") }
        // The long press opens a menu whose "Löschen" sends the delete.
        app.compose.onNodeWithContentDescription("Sticker 1").performTouchInput { longClick() }
        click("Löschen")
        app.waitUntil("the delete request") { app.sent("DELETE /api/stickers/s1").isNotEmpty() }
        // The mock list still holds s1, so the empty state shows the app dropped the sticker from
        // its own list after the DELETE.
        app.waitUntil("the empty panel") { shows("Noch keine eigenen Sticker.") }
    }

    @Test
    fun pictureBecomesAStickerFreedFromItsBackgroundAndARefusalIsShown() {
        chat.open()
        openStickerPanel()
        app.waitUntil("the sticker list loaded") { app.sent("GET /api/stickers").isNotEmpty() }
        click("Aus Bild")
        pick(picture("stern.png"))
        click("Weiter")
        click("Hintergrund entfernen")
        // Both conditions are needed: the progress text must be gone and the save button shown.
        app.waitUntil("the background removed") { !shows("Wird freigestellt") && shows("Als Sticker speichern") }

        // The server refuses the first upload: the panel says so and keeps the picture.
        stickerUploadCode = 500
        click("Als Sticker speichern")
        app.waitUntil("the refusal") { shows("Der Sticker konnte nicht hochgeladen werden.") }
        // Reset before the retry; the same freed picture is saved again.
        stickerUploadCode = 200
        click("Als Sticker speichern")
        app.waitUntil("the new sticker in the panel") { showsIcon("Sticker 1") }

        // The refused POST is recorded too, so the successful one is the last of two.
        val upload = app.sent("POST /api/stickers").last()
        assertTrue(partHeader(upload).contains("Content-Type: image/png"))
        val bytes = uploadedBytes(upload)
        // Finds where the PNG signature starts inside the multipart body; the bound keeps it + 2
        // inside the array.
        val start = (0 until bytes.size - 4).first { bytes[it] == 0x89.toByte() && bytes[it + 1] == 'P'.code.toByte() && bytes[it + 2] == 'N'.code.toByte() }
        val png = BitmapFactory.decodeByteArray(bytes, start, bytes.size - start)
        // The white ground is gone, the blue square stays.
        assertEquals(512 to 512, png.width to png.height)
        // (10,10) lies near the corner and must be fully transparent, while the centre (256,256)
        // must still be blue.
        assertEquals(0, Color.alpha(png.getPixel(10, 10)))
        assertEquals(Color.BLUE, png.getPixel(256, 256))
        // The refused upload did not touch the counter, so 8 became 9 once and the new sticker is
        // s9.
        assertEquals("s9", app.viewModel.myStickers.value.first().id)
    }

    @Test
    fun gifFileIsImportedAsAStickerAndAnEmptyFileIsRefused() {
        chat.open()
        openStickerPanel()
        app.waitUntil("the sticker list loaded") { app.sent("GET /api/stickers").isNotEmpty() }
        click("GIF importieren")
        // A zero-byte file must be refused before any upload.
        pick(File(app.context.cacheDir, "leer.gif").apply { writeBytes(ByteArray(0)) })
        app.waitUntil("the refusal") { shows("Die GIF-Datei konnte nicht gelesen werden.") }
        assertTrue(app.sent("POST /api/stickers").isEmpty())

        val gif = byteArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0, 0, 0, 0x3B)
        click("GIF importieren")
        pick(File(app.context.cacheDir, "winken.gif").apply { writeBytes(gif) })
        app.waitUntil("the new sticker in the panel") { showsIcon("Sticker 1") }
        // single(): the empty file sent nothing, so this is the only POST.
        val upload = app.sent("POST /api/stickers").single()
        assertTrue(partHeader(upload).contains("Content-Type: image/gif"))
        // Latin-1 keeps the raw bytes as chars, so the file's signature can be found in the body.
        assertTrue(String(uploadedBytes(upload), Charsets.ISO_8859_1).contains("GIF89a"))
    }

    /**
     * Taps the editor's Send and waits for the picture over the socket. The editor renders it in the
     * screen's coroutine scope, which under the compose test clock runs only as frames pass.
     */
    private fun sendFromEditor() {
        app.compose.onNodeWithContentDescription("Send").performClick()
        app.waitUntil("the picture over the socket") {
            // Each poll advances one frame, because the rendering runs only as frames pass.
            app.compose.mainClock.advanceTimeByFrame()
            sentMessages("image").isNotEmpty()
        }
    }

    /** The frames of a GIF, counted by walking its blocks; fails on a broken structure. */
    private fun gifFrames(gif: ByteArray): Int {
        // Skips the 13 bytes of header and logical screen descriptor plus a global colour table of
        // 256 entries at 3 bytes each, so this assumes a full 256-entry table.
        var i = 13 + 3 * 256
        var frames = 0
        // Each sub-block starts with its length byte, so `i` jumps length + 1 until a zero length
        // ends the run, then steps past that zero; for 03 a b c 00, i moves 4 then 1.
        fun skipSubBlocks() { while (gif[i].toInt() != 0) i += (gif[i].toInt() and 0xFF) + 1; i++ }
        while (true) {
            when (gif[i].toInt() and 0xFF) {
                // Extension introducer: skips it and its label byte, then the extension's data
                // sub-blocks.
                0x21 -> { i += 2; skipSubBlocks() }
                // Image descriptor: counted as one frame, then its 10 bytes plus the LZW minimum
                // code size byte and the image data sub-blocks are skipped.
                0x2C -> { frames++; i += 10 + 1; skipSubBlocks() }
                // The trailer ends the walk with the frame count.
                0x3B -> return frames
                else -> throw AssertionError("broken GIF at $i")
            }
        }
    }

    private fun uploadedGif(req: RecordedRequest): ByteArray {
        val bytes = uploadedBytes(req)
        // The GIF starts at its signature text in the body; if that text is absent, indexOf gives
        // -1 and copyOfRange throws.
        val start = String(bytes, Charsets.ISO_8859_1).indexOf("GIF89a")
        return bytes.copyOfRange(start, bytes.size)
    }

    @Test
    fun animatedStickersAreMadeFromPicturesAndFromAVideoClip() {
        chat.open()
        openStickerPanel()
        app.waitUntil("the sticker list loaded") { app.sent("GET /api/stickers").isNotEmpty() }
        click("GIF aus Bildern")
        val first = Uri.fromFile(picture("a.png"))
        val activity = shadowOf(app.compose.activity)
        app.waitUntil("the file picker") { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        // The first picture is both the data URI and the clip's first item; addItem makes the clip
        // hold two items.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(first).apply {
            clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(Uri.fromFile(picture("b.png")))) }
        })
        app.waitUntil("the two pictures") { shows("2 Bilder gewählt") }
        click("GIF erstellen")
        app.waitUntil("the animated sticker") { showsIcon("Sticker 1") }
        val fromPictures = uploadedGif(app.sent("POST /api/stickers").single())
        assertTrue(partHeader(app.sent("POST /api/stickers").single()).contains("Content-Type: image/gif"))
        // Two frames, one per picked picture.
        assertEquals(2, gifFrames(fromPictures))
        // BitmapFactory decodes the first frame; (30,30) is blue in both pictures.
        val still = BitmapFactory.decodeByteArray(fromPictures, 0, fromPictures.size)
        assertEquals(Color.BLUE, still.getPixel(30, 30))

        // A clip of one second gives ten frames, 100 ms apart.
        val clip = File(app.context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        // The shadow retriever keys its metadata and frames by a DataSource, so they are
        // registered for the exact URI the picker returns.
        val source = DataSource.toDataSource(app.context, Uri.fromFile(clip))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        for (t in 0 until 1000 step 100) {
            // Frame times are in microseconds, hence t * 1000L: 0, 100 000, … 900 000.
            ShadowMediaMetadataRetriever.addFrame(source, t * 1000L, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        }
        click("Aus Video")
        pick(clip)
        click("Sticker erstellen")
        // The video sticker is the second own sticker, after the one made from pictures.
        app.waitUntil("the video sticker") { showsIcon("Sticker 2") }
        // last(): the video's upload follows the pictures' upload.
        assertEquals(10, gifFrames(uploadedGif(app.sent("POST /api/stickers").last())))
    }

    @Test
    fun pictureGoesThroughTheEditorWithATextAndIsSent() {
        chat.open()
        app.compose.onNodeWithContentDescription("Anhang").performClick()
        click("Bild")
        pick(picture("urlaub.png"))
        app.waitUntil("the image editor") { shows("Bild bearbeiten") }
        app.compose.onNodeWithContentDescription("Text").performClick()
        app.waitUntil("the text dialog") { shows("Text hinzufügen") }
        // The first node that takes text input and shows "Text" is the dialog's field.
        app.compose.onAllNodes(hasSetTextAction() and hasText("Text")).onFirst().performTextInput("Hallo")
        click("Hinzufügen")
        sendFromEditor()
        // Reads the multipart field named "type": past its name, past the blank line after its
        // headers, up to the line end; it must say "image".
        assertEquals("image", String(uploadedBytes(app.sent("POST /api/media").single()), Charsets.ISO_8859_1)
            .substringAfter("name=\"type\"").substringAfter("\r\n\r\n").substringBefore("\r\n"))
        // Back in the chat.
        app.waitUntil("the chat again") { showsIcon("Anhang") && !shows("Bild bearbeiten") }
    }

    @Test
    fun sketchIsDrawnAndSentAsAPicture() {
        chat.open()
        app.compose.onNodeWithContentDescription("Anhang").performClick()
        click("Skizze")
        app.waitUntil("the sketch") { showsIcon("Close editor") }
        // A black line through the middle of the white sheet.
        app.compose.onAllNodes(isRoot()).onLast().performTouchInput { swipe(center - Offset(150f, 0f), center + Offset(150f, 0f), 300) }
        // The Undo icon is the sign that the stroke was recorded.
        app.waitUntil("the stroke") { showsIcon("Undo") }
        sendFromEditor()
        app.waitUntil("the sketch closed") { !showsIcon("Close editor") }
        val bytes = uploadedBytes(app.sent("POST /api/media").single())
        // Finds the JPEG start-of-image marker (FF D8) inside the multipart body.
        val start = (0 until bytes.size - 2).first { bytes[it] == 0xFF.toByte() && bytes[it + 1] == 0xD8.toByte() }
        val jpeg = BitmapFactory.decodeByteArray(bytes, start, bytes.size - start)
        // JPEG is lossy, so thresholds stand in for exact colours: the centre lies on the stroke
        // and must be dark (red < 80).
        assertTrue(Color.red(jpeg.getPixel(jpeg.width / 2, jpeg.height / 2)) < 80)
        // One eighth down from the top lies off the stroke, so it must still be the white sheet
        // (red > 200).
        assertTrue(Color.red(jpeg.getPixel(jpeg.width / 2, jpeg.height / 8)) > 200)
    }
}
