/*
 * Runs the signed-in app under Robolectric with native graphics and checks the image each status
 * upload carries. Fixed answers cover the status lists, the status post and one sticker, a solid
 * red 64×64 PNG. The tests walk the UI to the status editor and feed pictures through the shadowed
 * activity result. They then decode the multipart file part of each recorded POST. The first test
 * puts the red sticker on the blue picture only and expects a green upload and a blue one with red
 * in the second alone; the second feeds a JPEG tagged to be turned 90° and expects a tall, upright
 * upload.
 */
package com.pellavio.app.status

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.exifinterface.media.ExifInterface
import com.pellavio.app.testing.SignedInApp
import java.io.File
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Two pictures in one status: each keeps its own sticker when the user switches between their thumbnails, and both are published. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatusPicturesTest {
    /**
     * Gives the tests the app, its Compose rule and the requests it sent; init registers the
     * server answers on it.
     */
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/statuses/mine", "[]")
        app.answer("/api/statuses/contacts", "[]")
        // The same created-status answer serves every post, including both posts of the
        // two-picture test.
        app.answer("/api/statuses", """{"id":"n1","user_id":"u1","media_url":"","media_type":"image","duration_hours":24}""")
        // The sticker's URL is a relative path, answered by the next entry.
        app.answer("/api/stickers", """[{"id":"st1","url":"/media/stickers/rot.png"}]""")
        app.answer("/media/stickers/rot.png") {
            // Solid red, and the pictures are green or blue, so red in an upload can come only
            // from the sticker.
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().also { png(android.graphics.Color.RED).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) })
        }
    }

    /**
     * Solid 64×64 bitmap of one colour, used for the sticker and for both picked pictures.
     */
    private fun png(color: Int) = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    /**
     * Writes a solid PNG into the cache dir and returns its file URI, for the picker result to
     * hand back to the editor.
     */
    private fun picture(name: String, color: Int): Uri =
        Uri.fromFile(File(app.context.cacheDir, name).apply { outputStream().use { png(color).compress(Bitmap.CompressFormat.PNG, 100, it) } })

    /**
     * Each poll advances the Compose clock by one frame before checking, so loads and animations
     * move on between checks.
     */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }
    /**
     * True if any node's text is exactly this string.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Sticker tiles in the picker dialog: clickable nodes without text, which leaves out text tabs
     * such as "Stickers".
     */
    private val stickerInPicker = hasClickAction() and hasAnyAncestor(isDialog()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    /**
     * Reads parts in order until the one named file, using the boundary from the Content-Type
     * header, and decodes it. If no such part exists, nextPart returns null at the end of the body
     * and the !! throws.
     */
    private fun uploaded(upload: RecordedRequest): Bitmap {
        val reader = MultipartReader(upload.body, upload.getHeader("Content-Type")!!.substringAfter("boundary="))
        while (true) {
            val part = reader.nextPart()!!
            if (part.headers["Content-Disposition"]!!.contains("name=\"file\"")) return BitmapFactory.decodeStream(part.body.inputStream())
        }
    }

    /** Whether the pixel is (near) the pure colour; the upload is a JPEG. */
    private fun Int.near(color: Int) = listOf(android.graphics.Color::red, android.graphics.Color::green, android.graphics.Color::blue).all { c -> kotlin.math.abs(c(this) - c(color)) < 60 }
    /**
     * Samples every second pixel in both directions; one near-red pixel is enough.
     */
    private fun hasRed(p: Bitmap) = (0 until p.height step 2).any { y -> (0 until p.width step 2).any { x -> p.getPixel(x, y).near(android.graphics.Color.RED) } }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    fun stickerStaysOnItsPictureAndBothArePublished() {
        // Waits for the contact list, then opens the statuses tab by deep link.
        app.awaitContactList()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("", "statuses") }
        // The tab loads the statuses one after the other, and leaving it stops that: the editor opens once both went out.
        waitUntil("the status tab and its loads") {
            app.compose.onAllNodes(hasContentDescription("Status erstellen")).fetchSemanticsNodes().isNotEmpty() &&
                app.sent("GET /api/statuses/mine").isNotEmpty() && app.sent("GET /api/statuses/contacts").isNotEmpty()
        }
        app.compose.onNodeWithContentDescription("Status erstellen").performClick()
        waitUntil("the editor and its stickers") { shows("Wähle ein Bild oder schreibe einen Text.") && app.sent("GET /api/stickers").isNotEmpty() }

        app.compose.onNodeWithContentDescription("Bild wählen").performClick()
        val activity = shadowOf(app.compose.activity)
        // Two picks in one ClipData, green first and blue second; the thumbnails label them 1 and
        // 2.
        val picked = ClipData.newRawUri(null, picture("gruen.png", android.graphics.Color.GREEN)).apply { addItem(ClipData.Item(picture("blau.png", android.graphics.Color.BLUE))) }
        // Answers the picker intent that the editor started with this two-item result.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().apply { clipData = picked })
        waitUntil("both thumbnails") { shows("1") && shows("2") && shows("2 Bilder veröffentlichen") }

        // The second picture gets the sticker, tapped onto its middle (above the thumbnails).
        app.compose.onNodeWithText("2").performClick()
        app.compose.onNodeWithContentDescription("Emoji").performClick()
        // 80 px above the top of the thumbnail strip, so the tap at the screen's horizontal centre
        // lands on the picture and not on a thumbnail.
        val aboveThumbs = app.compose.onNodeWithText("2").fetchSemanticsNode().boundsInRoot.top - 80f
        // With the emoji tool on, this tap opens the picker.
        app.compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(centerX, aboveThumbs)) }
        waitUntil("the picker") { shows("Stickers") }
        app.compose.onNodeWithText("Stickers").performClick()
        waitUntil("the sticker") { app.compose.onAllNodes(stickerInPicker).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(stickerInPicker).onFirst().performClick()
        // The picker closing and the sticker file being fetched together show the sticker was
        // placed.
        waitUntil("the sticker on the picture") { !shows("Stickers") && app.sent("GET /media/stickers/rot.png").isNotEmpty() }

        // Back on the first picture, which has no sticker; it is the one on screen when publishing.
        app.compose.onNodeWithText("1").performClick()
        // Publishing while picture 1 is shown checks that the sticker stays with picture 2 even
        // when picture 2 is off screen.
        app.compose.onNodeWithText("2 Bilder veröffentlichen").performClick()
        waitUntil("both uploads") { app.sent("POST /api/statuses").size == 2 }
        // The uploads are destructured in the order they were sent, and the assertions take that
        // as picture order.
        val (first, second) = app.sent("POST /api/statuses").map(::uploaded)
        // The corner pixel lies far from the sticker placed in the middle, so it shows the
        // picture's own colour.
        assertTrue(first.getPixel(2, 2).near(android.graphics.Color.GREEN))
        assertFalse("the first picture got the second one's sticker", hasRed(first))
        assertTrue(second.getPixel(2, 2).near(android.graphics.Color.BLUE))
        assertTrue("the second picture lost its sticker", hasRed(second))
    }

    @Test
    fun photoStoredTurnedFillsItsBoxAndIsPublishedUpright() {
        app.awaitContactList()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("", "statuses") }
        waitUntil("the status tab and its loads") {
            app.compose.onAllNodes(hasContentDescription("Status erstellen")).fetchSemanticsNodes().isNotEmpty() &&
                app.sent("GET /api/statuses/mine").isNotEmpty() && app.sent("GET /api/statuses/contacts").isNotEmpty()
        }
        app.compose.onNodeWithContentDescription("Status erstellen").performClick()
        waitUntil("the editor") { shows("Wähle ein Bild oder schreibe einen Text.") }
        // A camera photo stored lying (green left, blue right) with the tag to turn it a quarter clockwise: upright it is tall, green on top.
        val photo = File(app.context.cacheDir, "kamera.jpg").apply {
            // 200×100 filled with blue, then the left 100×100 square painted green.
            val raw = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
            android.graphics.Canvas(raw).apply { drawColor(android.graphics.Color.BLUE); clipRect(0, 0, 100, 100); drawColor(android.graphics.Color.GREEN) }
            outputStream().use { raw.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            // The tag is written after the JPEG, into the saved file; the pixels themselves stay
            // lying.
            ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        }
        app.compose.onNodeWithContentDescription("Bild wählen").performClick()
        val activity = shadowOf(app.compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(photo)) })
        // The picture's box on screen (dark: black, green or blue) takes the upright photo's shape, half as wide as tall.
        fun longestRun(dark: List<Int>) = dark.fold(mutableListOf<MutableList<Int>>()) { runs, i -> runs.apply { if (lastOrNull()?.last() == i - 1) last() += i else add(mutableListOf(i)) } }.maxBy { it.size }
        // Polls screenshots until the on-screen box matches the upright shape. longestRun groups
        // consecutive indices and keeps the largest group.
        waitUntil("the box in the upright photo's shape") {
            val shot = app.compose.onRoot().captureToImage().asAndroidBitmap()
            // The longest vertical run of dark pixels (red channel below 128, which black, green
            // and blue all pass) down the centre column gives the box's height.
            val down = longestRun((0 until shot.height).filter { android.graphics.Color.red(shot.getPixel(shot.width / 2, it)) < 128 })
            // Its width is measured along the row at the middle of that run.
            val across = longestRun((0 until shot.width).filter { android.graphics.Color.red(shot.getPixel(it, down[down.size / 2])) < 128 })
            // Shown upright, the photo is 100×200, so width over height must be 0.5 within 0.03;
            // shown lying, the ratio would be 2.
            kotlin.math.abs(across.size.toFloat() / down.size - 0.5f) < 0.03f
        }
        app.compose.onNodeWithText("Veröffentlichen").performClick()
        waitUntil("the upload") { app.sent("POST /api/statuses").size == 1 }
        val sent = uploaded(app.sent("POST /api/statuses").single())
        // Upright upload: taller than wide, green one eighth from the top and blue one eighth from
        // the bottom.
        assertTrue(sent.height > sent.width)
        assertTrue(sent.getPixel(sent.width / 2, sent.height / 8).near(android.graphics.Color.GREEN))
        assertTrue(sent.getPixel(sent.width / 2, sent.height * 7 / 8).near(android.graphics.Color.BLUE))
    }
}
