/*
 * Serves one image message from Bernd and the PNG behind it from the mock server. The openPicture
 * helper loads the picture in the chat and taps it into the full-screen viewer. One test saves the
 * picture through the photo menu and closes the viewer. The other taps share and unpacks the
 * chooser intent the activity started. Every wait polls Compose after waitForIdle, and the share
 * test reads started activities from the Robolectric shadow.
 */
package com.pellavio.app.chatmedia

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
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
import java.io.ByteArrayOutputStream
import java.time.Instant

/**
 * A picture Bernd sent opens full screen from its bubble: it is saved to the gallery from its photo menu,
 * and quick share hands the file to the system's share sheet (other apps, or a chat of this app).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatImageViewerTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)
    /**
     * A solid 40×30 PNG; its bytes are kept so the shared file can be compared with them byte for
     * byte.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    init {
        // The single message is ten minutes old, from u2 to u1, with a server-relative media URL.
        app.answer("/api/chats/u2/messages") {
            MockResponse().setBody(JSONArray().put(JSONObject().put("id", "m1").put("sender_id", "u2").put("receiver_id", "u1")
                .put("media_type", "image").put("media_url", "/uploads/image/see.png").put("timestamp", Instant.now().minusSeconds(600).toString())).toString())
        }
        // The image/png content type served here is the type the share test expects on the SEND
        // intent.
        app.answer("/uploads/image/see.png") { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png)) }
    }

    private fun has(description: String) = app.compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    private fun tap(description: String) {
        // waitForIdle before each look lets pending recompositions settle, so a node that is about
        // to appear is seen.
        app.waitUntil("\"$description\" on screen") { app.compose.waitForIdle(); has(description) }
        app.compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    }

    private fun openPicture() {
        chat.open()
        // Without automatic downloads a picture from others loads once asked for.
        chat.click("Bild laden")
        // "Bild" is the content description of the loaded picture in its bubble.
        tap("Bild")
        // The viewer counts as open only once both of its "Teilen" and "Mehr" buttons are present.
        app.waitUntil("the full-screen viewer") { has("Teilen") && has("Mehr") }
    }

    @Test
    fun pictureOpensFullScreenIsSavedToTheGalleryAndCloses() {
        openPicture()
        // The photo menu saves it; status info is for group pictures only.
        tap("Mehr")
        app.waitUntil("the photo menu") { app.compose.waitForIdle(); chat.shows("Save to Gallery") }
        // The menu must not offer status info for a one-to-one chat's picture.
        assertTrue(!chat.shows("View Status Info"))
        chat.click("Save to Gallery")
        // The lookup goes through toAbsoluteUrl, so the check uses the same absolute form of the
        // server-relative URL.
        app.waitUntil("the picture in the gallery") { app.viewModel.getPublicMediaUri(app.viewModel.toAbsoluteUrl("/uploads/image/see.png"), false) != null }
        tap("Schließen")
        // The viewer counts as closed once its share button is gone.
        app.waitUntil("the viewer closed") { app.compose.waitForIdle(); !has("Teilen") }
    }

    @Test
    fun quickShareHandsThePictureFileToTheShareSheet() {
        openPicture()
        tap("Teilen")
        // The shadow records each activity the app starts, so the share sheet can be read back
        // without showing it.
        val activity = shadowOf(app.compose.activity)
        var chooser: Intent? = null
        app.waitUntil("the share sheet") {
            app.compose.waitForIdle()
            // Started activities are drained from the shadow's queue until a chooser turns up; any
            // other intent taken on the way is dropped.
            chooser = generateSequence { activity.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the real SEND intent as its EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream must come from the app's own FileProvider authority, formed as the package
        // name plus ".fileprovider".
        assertEquals("${app.context.packageName}.fileprovider", uri.authority)
        // Reading the shared URI back must give exactly the served PNG bytes, so the file was
        // passed on unchanged.
        assertTrue(app.context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.contentEquals(png))
    }
}
