/*
 * Walks through the group edit page with Compose UI under Robolectric: it opens Wandergruppe's
 * chat menu, saves a new name, then a description, then a picked image, and checks both the stored
 * group row and the requests the mock server received. The local waitUntil advances a frame before
 * each check, so work launched in the screen's scope moves forward. The steps must run in order:
 * the second save is expected to carry the name from the first, and the image read needs its
 * content URI registered before the picker's result is dispatched.
 */
package com.pellavio.app.groups

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** "Gruppe bearbeiten" in a group chat's menu: name, description and image of the group. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupEditTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits with the screen's frames running: what the page launches in its own scope runs on them. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    init {
        // Anna (u1) created the group, so the edit entry is open to her.
        app.answer("/api/groups", """[{"id":"g1","name":"Wandergruppe","created_by":"u1","member_count":2}]""")
        app.answer("/api/groups/g1/members", """[{"user_id":"u1","name":"Anna","role":"admin"},{"user_id":"u2","name":"Ben","role":"member"}]""")
        app.answer("/api/groups/g1", "{}")
        // The upload answer returns a path relative to the server.
        app.answer("/api/groups/g1/image", """{"url":"/uploads/g1.jpg"}""")
    }

    /**
     * Exact text match, unlike click, which matches substrings.
     */
    private fun has(s: String) = app.compose.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty()
    private fun click(s: String) {
        // Waits for a clickable node containing the text, then clicks it; onNode fails when more
        // than one node matches.
        waitUntil(s) { app.compose.onAllNodes(hasText(s, substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasText(s, substring = true) and hasClickAction()).performClick()
    }
    private fun group() = runBlocking { app.viewModel.groupDao.getGroupById("g1") }

    @Test
    fun nameDescriptionAndImageAreSaved() {
        app.awaitContactList()
        click("Wandergruppe")
        waitUntil("the chat menu") { app.compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        click("Gruppe bearbeiten")

        click("Gruppenname")
        val nameField = app.compose.onNode(hasSetTextAction() and hasText("Gruppenname"))
        nameField.performTextClearance()
        nameField.performTextInput("Bergfreunde")
        click("Speichern")
        waitUntil("the new name") { group()?.name == "Bergfreunde" }
        assertEquals("Bergfreunde", JSONObject(app.sent("PATCH /api/groups/g1").single().body.readUtf8()).getString("name"))

        // The description's save keeps the name just saved (the screen follows the stored group).
        waitUntil("the edit page with the new name") { has("Bergfreunde") }
        click("Keine Beschreibung")
        // The surrounding spaces are there to show that the stored description comes out trimmed.
        app.compose.onNode(hasSetTextAction() and hasText("Gruppenbeschreibung")).performTextInput("  Touren am Wochenende ")
        click("Speichern")
        waitUntil("the description") { group()?.description == "Touren am Wochenende" }
        // The last PATCH is the description save.
        val second = JSONObject(app.sent("PATCH /api/groups/g1").last().body.readUtf8())
        assertEquals("Bergfreunde", second.getString("name"))
        assertEquals("Touren am Wochenende", second.getString("description"))

        // A picked image is uploaded and its server path stored as an address on the home server.
        val image = Uri.parse("content://media.example/picked/7")
        shadowOf(app.context.contentResolver).registerInputStream(image, java.io.ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        click("Bild ändern")
        val activity = shadowOf(app.compose.activity)
        // The picker's pending request; its request code routes the result back to the launcher
        // that registered it.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Dispatched on the UI thread with the URI registered above, so reading the image yields
        // those three bytes.
        app.compose.runOnUiThread { app.compose.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(image)) }
        waitUntil("the stored image") { group()?.groupImageUrl != null }
        // The stored address is the server's base URL joined to the returned path.
        assertTrue(group()!!.groupImageUrl!!, group()!!.groupImageUrl!!.startsWith(app.server.url("/uploads/g1.jpg").toString()))
        assertEquals(1, app.sent("POST /api/groups/g1/image").size)
    }
}
