/*
 * Robolectric UI test of the Spark editor's overlays from end to end. Two blue pictures come in
 * through a faked picker result; a red text and an emoji are placed by taps, and the emoji is
 * dragged. "Fertig" draws the overlays in, and the uploaded multipart body is searched for its
 * JPEGs, each decoded and checked for red pixels. The helpers wait frame by frame, settle
 * animations with a second of compose time, and tap the preview by its height from the window's
 * top.
 */
package com.pellavio.app.sparks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Text and emoji overlays of the Spark editor: set, dragged and drawn into the uploaded pictures. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Wide: on narrow screens Robolectric's window of a platform-width dialog never settles once its text field changes.
@Config(qualifiers = "w1200dp-h1000dp")
class SparkEditorOverlaysTest {
    @get:Rule
    val app = SignedInApp()

    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }
    private fun shows(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun settle() = app.compose.mainClock.advanceTimeBy(1_000)
    /** Opens a tool of the editor's chip row, which scrolls sideways. */
    private fun openTool(label: String) {
        // The chip row is the scrollable node that holds "Format"; it is scrolled sideways until
        // the wanted chip is in view, so the click can reach it.
        app.compose.onNode(hasScrollToNodeAction() and hasAnyChild(hasText("Format"))).performScrollToNode(hasText(label))
        app.compose.onNodeWithText(label).performClick()
        settle()
    }
    /**
     * Taps the window's horizontal centre at yDp dp from its top.
     */
    private fun tapPreviewAt(yDp: Int) = app.compose.onRoot().performTouchInput { click(Offset(centerX, yDp.dp.toPx())) }

    @Test
    fun textAndEmojiOverlaysAreSetDraggedAndBurnedIntoTheUploadedPictures() {
        app.answer("/api/vip/feed", "[]")
        app.answer("/api/sparks/liked", "[]")
        app.answer("/api/sparks/images", """{"id":"sp9","creator_id":"u1","media_type":"image_spark","title":""}""")
        app.awaitSignedIn()
        waitUntil("the start hint") { shows("Später") }
        app.compose.onNodeWithText("Später").performClick()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("", "spark_view") }
        val create = app.context.getString(R.string.sparks_feed_create)
        waitUntil("the feed") { app.compose.onAllNodesWithContentDescription(create).fetchSemanticsNodes().isNotEmpty() }
        // Two plain blue pictures from the system's picker.
        val pictures = listOf("a", "b").map { name ->
            val file = File(app.context.cacheDir, "$name.jpg")
            // A 200 × 200 all-blue bitmap: every pixel has red 0 and blue 255, so none passes the
            // red test at the end.
            val blue = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }
            file.outputStream().use { blue.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            android.net.Uri.fromFile(file)
        }
        app.compose.onNodeWithContentDescription(create).performClick()
        val activity = org.robolectric.Shadows.shadowOf(app.compose.activity)
        val pick = activity.nextStartedActivityForResult
        // The picker's result is answered directly with one ClipData holding both URIs, as a
        // picker with multiple selection returns them.
        activity.receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().apply {
            clipData = android.content.ClipData.newRawUri(null, pictures[0]).apply { addItem(android.content.ClipData.Item(pictures[1])) }
        })
        waitUntil("the editor") { shows("Generate Spark →") && shows("Format") }

        // Text tool: font "Fett" and the red swatch (fourth, in the row above the fonts), then a tap on the picture.
        openTool("Text")
        waitUntil("the text tool") { shows("Fett") }
        val firstFont = app.compose.onNodeWithText("Klassisch").fetchSemanticsNode().boundsInRoot
        app.compose.onNodeWithText("Fett").performClick()
        app.compose.onRoot().performTouchInput {
            // The point works out to 111 dp (−12 + 15 + 108) right of the first font chip's left
            // edge and 31 dp above its top; the 3 × 36 dp part steps three swatches on, to the
            // fourth.
            click(Offset(firstFont.left - 12.dp.toPx() + 15.dp.toPx() + 3 * 36.dp.toPx(), firstFont.top - 31.dp.toPx()))
        }
        tapPreviewAt(260)
        waitUntil("the text dialog") { shows("Hinzufügen") }
        // Only a text field inside the dialog matches, so the editor's fields behind it are left
        // alone; SetText fills it in one action.
        app.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("HALLO")) }
        app.compose.onNodeWithText("Hinzufügen").performClick()
        waitUntil("the text on the picture") { shows("HALLO") && !shows("Hinzufügen") }

        // Emoji tool: a tap opens the picker; the picked emoji lands there and is dragged to the right.
        openTool("Emoji")
        tapPreviewAt(400)
        waitUntil("the emoji picker") { shows("😀") }
        app.compose.onNodeWithText("😀").performClick()
        waitUntil("the emoji on the picture") { shows("😀") && !app.compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        val before = app.compose.onNodeWithText("😀").fetchSemanticsNode().boundsInRoot.center
        app.compose.onRoot().performTouchInput {
            down(before)
            // Six moves of 10 dp drag the emoji 60 dp to the right. The wait needs only more than
            // 30 px, and the y check allows 1 px, so the drag must stay horizontal.
            repeat(6) { moveBy(Offset(10.dp.toPx(), 0f)) }
            up()
        }
        waitUntil("the dragged emoji") { app.compose.onNodeWithText("😀").fetchSemanticsNode().boundsInRoot.center.x > before.x + 30 }
        assertEquals(before.y, app.compose.onNodeWithText("😀").fetchSemanticsNode().boundsInRoot.center.y, 1f)

        // "Fertig" draws the overlays into both pictures; then the Spark is generated from them.
        app.compose.onNodeWithText(app.context.getString(R.string.spark_add_sticker_apply)).performScrollTo().performClick()
        // Once the text is drawn in, it is no longer a separate node, so "HALLO" disappearing
        // marks the overlays as burned in.
        waitUntil("the pictures with overlays") { shows("Generate Spark →") && !shows("HALLO") }
        app.compose.onNodeWithText("Generate Spark →").performScrollTo().performClick()
        waitUntil("the upload") { app.sent("POST /api/sparks/images").isNotEmpty() }
        val body = app.sent("POST /api/sparks/images").single().body.readByteArray()
        // A JPEG starts with the bytes FF D8 FF, so each such triple in the multipart body marks
        // the start of one picture, and two pictures give two starts.
        val jpegs = body.indices.filter { i -> i + 2 < body.size && body[i] == 0xFF.toByte() && body[i + 1] == 0xD8.toByte() && body[i + 2] == 0xFF.toByte() }
        assertEquals(2, jpegs.size)
        jpegs.forEach { start ->
            val picture = BitmapFactory.decodeByteArray(body, start, body.size - start)
            val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
            // Red above 180 and blue below 90 takes in the red overlay but not the blue background
            // (red 0, blue 255 in the source), so more than 20 such pixels show the text was drawn
            // into each picture.
            val red = pixels.count { android.graphics.Color.red(it) > 180 && android.graphics.Color.blue(it) < 90 }
            assertTrue("red text pixels: $red", red > 20)
        }
    }
}
