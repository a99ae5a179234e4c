package com.pellavio.app.status

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.pellavio.app.data.local.StatusEntity
import com.pellavio.app.testing.SignedInApp
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The status tab (opened as its notification does): contacts' statuses, the viewer, creating and deleting. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatusJobsTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits as [SignedInApp.waitUntil], advancing the compose clock a frame at a time so effects and screen coroutines run. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    /** The start's one-time background-connection hint (no Play services here) covers the screen; it goes first. */
    private fun dismissStartHint() {
        waitUntil("the start hint") { app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Später").performClick()
    }

    private val now = System.currentTimeMillis()
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun status(id: String, user: String, name: String) =
        """{"id":"$id","user_id":"$user","user_name":"$name","media_url":"","media_type":"image","duration_hours":24,"created_at":"${iso(now - 60_000)}","expires_at":"${iso(now + 3_600_000)}"}"""

    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun showsCd(cd: String) = app.compose.onAllNodesWithContentDescription(cd).fetchSemanticsNodes().isNotEmpty()
    private fun cachedIds() = runBlocking { app.viewModel.statusDao.getAllStatuses().first() }.map { it.statusId }.toSet()

    private fun openStatuses() {
        app.awaitSignedIn()
        dismissStartHint()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("", "statuses") }
        waitUntil("the status tab") { shows("Status") && showsCd("Status erstellen") }
    }

    @Test
    fun contactsStatusIsListedViewedAndLikedWhileExpiredOnesGo() {
        app.answer("/api/statuses/mine", "[]")
        app.answer("/api/statuses/contacts", "[${status("s1", "u2", "Bernd")}]")
        app.answer("/api/statuses/s1/view", "{}")
        app.answer("/api/statuses/s1/like") { req ->
            MockResponse().setBody(if (req.method == "POST") """{"liked":true}""" else """{"liked":false}""")
        }
        app.awaitSignedIn()
        // A status cached earlier that has run out is purged when the tab loads.
        runBlocking { app.viewModel.statusDao.insertStatus(StatusEntity("alt", "u3", "Clara", null, "", "image", 24, now - 1_000, now - 90_000_000)) }
        openStatuses()
        waitUntil("Bernd's status") { shows("Bernd") }
        waitUntil("the expired status purged") { "alt" !in cachedIds() }
        assertEquals(setOf("s1"), cachedIds())

        app.compose.onNodeWithText("Bernd").performClick()
        waitUntil("the view recorded") { app.sent("POST /api/statuses/s1/view").isNotEmpty() && app.sent("GET /api/statuses/s1/like").isNotEmpty() }
        waitUntil("the like button") { showsCd("Gefällt mir") }
        app.compose.onNodeWithContentDescription("Gefällt mir").performClick()
        waitUntil("the like stored") { "s1" in app.viewModel.likedStatusIds.value }
        waitUntil("the like request") { app.sent("POST /api/statuses/s1/like").size == 1 }
    }

    @Test
    fun ownStatusShowsItsViewersAndIsDeleted() {
        app.answer("/api/statuses/mine", "[${status("m1", "u1", "Anna")}]")
        app.answer("/api/statuses/contacts", "[]")
        app.answer("/api/statuses/m1/viewers", """[{"user_id":"u2","name":"Bernd","liked":true}]""")
        app.answer("/api/statuses/m1", "", code = 500)
        openStatuses()
        waitUntil("my status") { shows("Meine Status-Beiträge") }
        app.compose.onNodeWithText("Meine Status-Beiträge").performClick()
        waitUntil("the viewer count") { shows("1 Aufrufe") }
        assertTrue(app.viewModel.statusViewers.value.single().liked)

        // A refused delete keeps the status; an accepted one removes it here as well.
        app.compose.runOnUiThread { app.viewModel.clearStatusMessage() }
        app.compose.onNodeWithContentDescription("Status löschen").performClick()
        waitUntil("the refused delete") { app.sent("DELETE /api/statuses/m1").isNotEmpty() }
        assertTrue("m1" in cachedIds())
        app.answer("/api/statuses/m1", "")
        app.compose.onNodeWithContentDescription("Status löschen").performClick()
        waitUntil("the status deleted") { "m1" !in cachedIds() && app.viewModel.myStatuses.value.isEmpty() }
        assertEquals("Status gelöscht.", app.viewModel.statusMessage.value)
    }

    @Test
    // A wide screen: the link tool at the end of the tool row is then in view.
    @Config(qualifiers = "w1200dp-h800dp")
    fun textStatusIsRenderedAndPublished() {
        app.answer("/api/statuses/mine", "[]")
        app.answer("/api/statuses/contacts", "[]")
        app.answer("/api/statuses", status("n1", "u1", "Anna"))
        openStatuses()
        app.compose.onNodeWithContentDescription("Status erstellen").performClick()
        waitUntil("the editor") { shows("Wähle ein Bild oder schreibe einen Text.") }
        app.compose.onNodeWithContentDescription("Text").performClick()
        app.compose.onNodeWithText("Wähle ein Bild oder schreibe einen Text.").performClick()
        waitUntil("the text dialog") { shows("Text hinzufügen") }
        // Longer than the preview is wide: there it wraps, and so it must in the picture.
        app.compose.onNode(hasSetTextAction()).performTextInput("Sonniger Tag am See mit allen Freunden aus der Stadt")
        app.compose.onNodeWithText("Hinzufügen").performClick()
        // A link shown over the status; an address that is none keeps the dialog from closing.
        app.compose.onNodeWithContentDescription("Link").performClick()
        waitUntil("the link dialog") { shows("Beschriftung") }
        app.compose.onNode(hasSetTextAction() and hasText("URL")).performTextInput("kein link")
        app.compose.onNodeWithText("OK").assertIsNotEnabled()
        app.compose.onNode(hasSetTextAction() and hasText("URL")).performTextReplacement("https://app.example/download")
        app.compose.onNode(hasSetTextAction() and hasText("Beschriftung")).performTextInput("App laden")
        app.compose.onNodeWithText("OK").performClick()
        app.compose.onNodeWithText("Veröffentlichen").performClick()
        waitUntil("the upload") { app.sent("POST /api/statuses").isNotEmpty() }
        val body = app.sent("POST /api/statuses").single().body.readUtf8()
        assertTrue(body.contains("name=\"media_type\"") && body.contains("\r\n\r\nimage\r\n") && body.contains("name=\"file\""))
        assertTrue(body, body.contains("name=\"link_url\"") && body.contains("https://app.example/download") && body.contains("App laden"))
        waitUntil("the published message") { app.viewModel.statusMessage.value == "Status wurde veröffentlicht ✓" }
        // The picture is 1080×1920 and the white text lies within it, clear of both edges.
        val picture = android.graphics.BitmapFactory.decodeFile(app.context.cacheDir.listFiles()!!.single { it.name.startsWith("status_img_") }.path)
        assertEquals(1080 to 1920, picture.width to picture.height)
        val textColumns = (0 until 1080).filter { x -> (0 until 1920 step 4).any { y -> picture.getPixel(x, y).let { android.graphics.Color.red(it) > 200 && android.graphics.Color.blue(it) > 200 } } }
        assertTrue(textColumns.toString(), textColumns.isNotEmpty() && textColumns.first() > 5 && textColumns.last() < 1074)
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    fun statusPlaysThePickedPartOfALibraryTrack() {
        app.answer("/api/statuses/mine", "[]")
        app.answer("/api/statuses/contacts", "[]")
        app.answer("/api/statuses", status("n1", "u1", "Anna"))
        app.answer("/api/music/user", """[{"id":"m1","music_url":"/media/music/nachtflug.mp3","music_title":"Nachtflug","artist":"Die Wellen","play_time_sec":200}]""")
        openStatuses()
        app.compose.onNodeWithContentDescription("Status erstellen").performClick()
        waitUntil("the editor") { shows("Wähle ein Bild oder schreibe einen Text.") }
        app.compose.onNodeWithContentDescription("Text").performClick()
        app.compose.onNodeWithText("Wähle ein Bild oder schreibe einen Text.").performClick()
        waitUntil("the text dialog") { shows("Text hinzufügen") }
        app.compose.onNode(hasSetTextAction()).performTextInput("Ohrwurm")
        app.compose.onNodeWithText("Hinzufügen").performClick()
        app.compose.onNodeWithContentDescription("Musik").performClick()
        waitUntil("the library") { app.compose.onAllNodesWithText("Nachtflug").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Nachtflug").performClick()
        waitUntil("the whole track") { shows("Nachtflug: 0:00 – 3:20") }
        // The start handle drawn to the middle: the second half plays.
        app.compose.onNodeWithContentDescription("Musik-Ausschnitt").performTouchInput { swipe(centerLeft, center) }
        waitUntil("the trimmed part") { shows("Nachtflug: 1:40 – 3:20") }
        app.compose.onNodeWithText("OK").performClick()
        app.compose.onNodeWithText("Veröffentlichen").performClick()
        waitUntil("the upload") { app.sent("POST /api/statuses").isNotEmpty() }
        val body = app.sent("POST /api/statuses").single().body.readUtf8()
        assertTrue(body, body.contains("name=\"music_url\"") && body.contains("\r\n\r\n/media/music/nachtflug.mp3\r\n"))
        assertTrue(body, body.contains("name=\"music_offset_sec\"") && body.contains("\r\n\r\n100.0\r\n") && body.contains("\r\n\r\n100\r\n"))
    }

    @Test
    fun videoStatusThatCannotBeConvertedIsNotPublished() {
        app.answer("/api/statuses/mine", "[]")
        app.answer("/api/statuses/contacts", "[]")
        val clip = android.net.Uri.fromFile(java.io.File(app.context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        openStatuses()
        app.compose.onNodeWithContentDescription("Status erstellen").performClick()
        waitUntil("the editor") { shows(app.context.getString(com.pellavio.app.R.string.status_creation_tab_video)) }
        app.compose.onNodeWithText(app.context.getString(com.pellavio.app.R.string.status_creation_tab_video)).performClick()
        app.compose.onAllNodesWithContentDescription("Video wählen").onFirst().performClick()
        val activity = org.robolectric.Shadows.shadowOf(app.compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(clip))
        waitUntil("the publish button") { app.compose.onAllNodes(hasText("Veröffentlichen") and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Veröffentlichen").performClick()
        // The clip is converted (media3) before it goes up; a clip that cannot be converted stays here with the reason.
        waitUntil("the conversion's failure") { shows("⚠") }
        assertTrue(app.sent("POST /api/statuses").isEmpty())
    }
}
