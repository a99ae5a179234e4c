/*
 * Drives the pinned-items flow end to end: Bernd's one-message history loads, a socket frame from
 * him pins it, the chat menu opens the pinned list, and its unpin button must send a pin_message
 * frame back and clear the stored flag. Each wait calls waitForIdle first, because frames and
 * database writes land asynchronously.
 */
package com.pellavio.app.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The chat's pinned items: a message Bernd pinned is listed, and unpinning it tells Bernd. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PinnedItemsDialogTest {
    @get:Rule
    val app = SignedInApp()
    private val bernd = ChatPeer(app)

    init {
        // Built inside the responder so that historyItem, and with it Bernd's lazily derived pair
        // key, runs only when the app requests the history, not while the test is being
        // constructed.
        app.answer("/api/chats/u2/messages") {
            MockResponse().setBody(JSONArray().put(bernd.historyItem("m1", "Treffpunkt am Bahnhof", 30)).toString())
        }
    }

    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun row() = runBlocking { app.viewModel.messageDao.getMessageById("m1") }

    @Test
    fun pinnedMessageIsListedAndUnpinnedFromTheList() {
        app.awaitContactList()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") && bernd.connected }
        app.compose.onNodeWithText("Bernd").performClick()
        app.waitUntil("the history") { app.compose.waitForIdle(); shows("Treffpunkt am Bahnhof") }
        bernd.send("pin_message", JSONObject().put("message_id", "m1").put("pinned", true))
        app.waitUntil("the pin stored") { row()?.isPinned == true }

        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        app.compose.onNodeWithText("Angepinnte Elemente").performClick()
        // Size 1 confirms m1 is the only entry with an unpin button, so the single-node lookup on
        // the next line finds exactly one node.
        app.waitUntil("the pinned list") { app.compose.waitForIdle(); app.compose.onAllNodes(hasContentDescription("Nicht mehr anpinnen")).fetchSemanticsNodes().size == 1 }
        app.compose.onNodeWithContentDescription("Nicht mehr anpinnen").performClick()

        app.waitUntil("the unpin frame") { app.compose.waitForIdle(); bernd.framesOf("pin_message").isNotEmpty() }
        val payload = bernd.framesOf("pin_message").single().getJSONObject("payload")
        // Checks the id and the flag in one assertion; pinned false is what makes this frame an
        // unpin rather than a repeated pin.
        assertEquals("m1" to false, payload.getString("message_id") to payload.getBoolean("pinned"))
        // Waits for both the cleared row and the empty-list text, so the open dialog is also shown
        // to follow the stored change.
        app.waitUntil("the list emptied") { app.compose.waitForIdle(); row()?.isPinned == false && shows("Keine angepinnten Elemente") }
    }
}
