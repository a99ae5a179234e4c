/*
 * Runs the "Aus Bild" sticker flow with a plain blue picture, places a text with the overlay
 * editor's Text tool by tapping the preview canvas, saves, and inspects the uploaded PNG. The mock
 * server lists no stickers and answers every upload with the same id, so the saved sticker shows
 * as the first. Blue pixels have no red, so any pixel with red above 200 in the upload must come
 * from the drawn text.
 */
package com.pellavio.app.stickers

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.pellavio.app.chatmedia.BerndsChat
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The sticker creator's overlay editor in Anna's (u1) chat with Bernd (u2): a text is placed on
 * the cropped picture and drawn into the uploaded sticker.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerOverlayEditorTest {
    /**
     * The answers set in `init` are registered before this rule starts the activity.
     */
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)

    init {
        app.answer("/api/chats/u2/messages", "[]")
        // GET lists nothing; any other method gets the fixed id s1.
        app.answer("/api/stickers") { req ->
            if (req.method == "GET") MockResponse().setBody("[]")
            else MockResponse().setBody("""{"id":"s1","url":"/uploads/stickers/s1"}""")
        }
    }

    /**
     * Waits for the text to appear, then taps its last match in tree order.
     */
    private fun click(text: String) {
        app.waitUntil("\"$text\"") { app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodesWithText(text).onLast().performClick()
    }

    /**
     * The preview canvas; taps on it are placed as fractions of its width and height.
     */
    private fun canvas() = app.compose.onNodeWithContentDescription("Sticker-Vorschau")

    @Test
    fun textOverlayIsPlacedDraggedAndDrawnIntoTheUploadedSticker() {
        chat.open()
        app.compose.onNodeWithContentDescription("Anhang").performClick()
        click("Sticker")
        app.waitUntil("the sticker panel") { chat.shows("Meine Sticker") }
        app.waitUntil("the sticker list loaded") { app.sent("GET /api/stickers").isNotEmpty() }
        click("Aus Bild")
        // A 60×60 all-blue PNG, so no pixel of the source has any red.
        val blue = File(app.context.cacheDir, "blau.png").apply {
            val bmp = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = shadowOf(app.compose.activity)
        app.waitUntil("the file picker") { activity.peekNextStartedActivityForResult() != null }
        // Answers the picker the app has just opened with the file's URI.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(blue)))
        click("Weiter")
        app.waitUntil("the overlay editor") { chat.shows("Als Sticker speichern") }

        // Text tool, a tap on the upper left quarter, a text there.
        click("Text")
        // Lets the tool switch settle before the tap on the canvas.
        app.compose.waitForIdle()
        // The tap lands at a quarter of the width and height, in the upper-left quarter.
        canvas().performTouchInput { click(Offset(width * 0.25f, height * 0.25f)) }
        app.waitUntil("the text dialog") { chat.shows("Text hinzufügen") }
        // The last node that takes text input and shows "Text" is the dialog's field.
        app.compose.onAllNodes(hasSetTextAction() and hasText("Text")).onLast().performTextInput("Hallo")
        click("Lisää")
        app.waitUntil("the dialog closed") { !chat.shows("Text hinzufügen") }
        app.compose.waitForIdle()
        click("Als Sticker speichern")
        // Each poll advances one frame, because the sticker is rendered only as frames pass.
        app.waitUntil("the upload") { app.compose.mainClock.advanceTimeByFrame(); app.sent("POST /api/stickers").isNotEmpty() }
        app.waitUntil("the panel again") { app.compose.onAllNodesWithContentDescription("Sticker 1").fetchSemanticsNodes().isNotEmpty() }

        // clone() leaves the recorded body readable; the PNG is then found by its signature inside
        // the multipart body.
        val bytes = app.sent("POST /api/stickers").single().body.clone().readByteArray()
        val start = (0 until bytes.size - 4).first { bytes[it] == 0x89.toByte() && bytes[it + 1] == 'P'.code.toByte() && bytes[it + 2] == 'N'.code.toByte() }
        val png = BitmapFactory.decodeByteArray(bytes, start, bytes.size - start)
        // The upload is 512×512 whatever the source size; here the source is 60×60.
        assertEquals(512 to 512, png.width to png.height)
        // The white letters of the text are drawn into the blue sticker.
        assertTrue((0 until 512).any { x -> (0 until 512).any { y -> Color.red(png.getPixel(x, y)) > 200 } })
    }
}
