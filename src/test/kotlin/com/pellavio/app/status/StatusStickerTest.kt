/*
 * Runs the signed-in app under Robolectric and follows one sticker from the picker onto a text
 * status, through a drag, into the uploaded picture. Fixed answers cover the status lists, the
 * status post, the sticker list and the sticker file, a solid red 64×64 PNG. The test opens the
 * editor by the statuses deep link and places the sticker with the emoji tool at the placeholder's
 * centre. It then swipes the sticker 100 px up, publishes, and reads the file part of the single
 * multipart POST. Finally it checks that the red rows in that picture's centre column lie well
 * above its middle.
 */
package com.pellavio.app.status

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.pellavio.app.testing.SignedInApp
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** One of the user's stickers placed on a text status: it is drawn where it was dragged to in the published picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatusStickerTest {
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/statuses/mine", "[]")
        app.answer("/api/statuses/contacts", "[]")
        app.answer("/api/statuses", """{"id":"n1","user_id":"u1","media_url":"","media_type":"image","duration_hours":24}""")
        app.answer("/api/stickers", """[{"id":"st1","url":"/media/stickers/rot.png"}]""")
        // Solid red, so strongly red pixels in the upload come from the sticker.
        app.answer("/media/stickers/rot.png") {
            val red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().also { red.compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) })
        }
    }

    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }
    private fun shows(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Sticker tiles inside the picker dialog: clickable nodes without text, so tab labels such as
     * "Stickers" are left out.
     */
    private val stickerInPicker = hasClickAction() and hasAnyAncestor(isDialog()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    @Test
    // A wide screen: the picture is then larger than the sticker.
    @Config(qualifiers = "w1200dp-h800dp")
    fun pickedStickerIsDraggedAndPublished() {
        // The editor's hint text; its centre is where the sticker goes, and its vanishing shows
        // the status has content.
        val placeholder = "Wähle ein Bild oder schreibe einen Text."
        app.awaitSignedIn()
        // Dismisses the start hint with its "Später" button before navigating.
        waitUntil("the start hint") { shows("Später") }
        app.compose.onNodeWithText("Später").performClick()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("", "statuses") }
        waitUntil("the status tab") { app.compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Status erstellen")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Status erstellen").performClick()
        waitUntil("the editor and its sticker list") { shows(placeholder) && app.sent("GET /api/stickers").isNotEmpty() }
        val center = app.compose.onNodeWithText(placeholder).fetchSemanticsNode().boundsInRoot.center

        app.compose.onNodeWithContentDescription("Emoji").performClick()
        // With the emoji tool on, this tap at the placeholder opens the sticker picker.
        app.compose.onNodeWithText(placeholder).performClick()
        waitUntil("the picker") { shows("Stickers") }
        app.compose.onNodeWithText("Stickers").performClick()
        waitUntil("the sticker") { app.compose.onAllNodes(stickerInPicker).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(stickerInPicker).onFirst().performClick()
        waitUntil("the sticker on the picture") { !shows("Stickers") && !shows(placeholder) && app.sent("GET /media/stickers/rot.png").isNotEmpty() }
        // The sticker lies over the taps and strokes: a drag from its middle moves it (not the picture) up.
        app.compose.onAllNodes(isRoot()).onFirst().performTouchInput { swipe(center, center - Offset(0f, 100f), 400) }
        // A few frames let the drag settle before publishing.
        repeat(5) { app.compose.mainClock.advanceTimeByFrame() }

        app.compose.onNodeWithText("Veröffentlichen").performClick()
        waitUntil("the upload") { app.sent("POST /api/statuses").isNotEmpty() }
        val upload = app.sent("POST /api/statuses").single()
        // The boundary comes from the request's Content-Type. The loop reads parts until the one
        // named file; if none exists, nextPart returns null and the !! throws.
        val reader = MultipartReader(upload.body, upload.getHeader("Content-Type")!!.substringAfter("boundary="))
        var picture: Bitmap? = null
        while (picture == null) {
            val part = reader.nextPart()!!
            if (part.headers["Content-Disposition"]!!.contains("name=\"file\"")) picture = BitmapFactory.decodeStream(part.body.inputStream())
        }
        // The sticker is red; its column of red pixels lies above the middle, where it was placed first.
        fun isRed(y: Int) = picture.getPixel(picture.width / 2, y).let { android.graphics.Color.red(it) > 200 && android.graphics.Color.blue(it) < 80 }
        // Rows of the centre column with red above 200 and blue below 80.
        val redRows = (0 until picture.height).filter { isRed(it) }
        assertTrue("no sticker in the published picture", redRows.isNotEmpty())
        // Example: in a 1000-px-tall picture, the test passes only if the red rows average above
        // row 400.
        assertTrue("sticker not moved: $redRows", redRows.average() < picture.height / 2 - 100)
    }
}
