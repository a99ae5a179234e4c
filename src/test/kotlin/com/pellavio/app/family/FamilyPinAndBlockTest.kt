/*
 * Runs the signed-in app as a parent with one child and opens that child's card from the family
 * menu. Through that card the test sets a PIN and blocks the child's only contact. The mocked
 * permissions endpoint echoes back the blocked ids from a PATCH, so the final check shows that the
 * card takes its state from the server's answer.
 */
package com.pellavio.app.family

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The parent's card of a child: the family PIN and blocking one of the child's contacts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FamilyPinAndBlockTest {
    /**
     * The answers in init are registered during construction, before this rule starts the app.
     */
    @get:Rule
    val app = SignedInApp()

    /**
     * The status names a single child, c1, with no PIN yet and no pending invites.
     */
    init {
        app.answer("/api/family/status", """{"role":"parent","children":[{"relation_id":"r1","child_id":"c1","name":"Mia","has_pin":false}],"pending_invites":[]}""")
        // The server keeps what the parent sends: a PATCH answers with the list it was given.
        app.answer("/api/family/children/c1/permissions") { req ->
            val blocked = if (req.method == "PATCH") JSONObject(req.body.clone().readUtf8()).getJSONArray("contact_blocked_ids").toString() else "[]"
            // A GET answers with an empty list; a PATCH answers with the list it was sent, as JSON
            // text stored in a string. For example, ["k1"] comes back as "[\"k1\"]". Reading a
            // clone leaves the recorded body unread, so app.sent can still read it later.
            MockResponse().setBody(JSONObject().put("contact_blocked_ids", blocked).toString())
        }
        // There is only one contact, so exactly one block button shows on the card.
        app.answer("/api/family/children/c1/contacts", """[{"contact_id":"k1","name":"Oma Ilse"}]""")
        // The PIN endpoint answers with an empty object, and the UI still shows its confirmation.
        app.answer("/api/family/children/c1/pin", "{}")
    }

    /**
     * Matches on a substring, because labels can carry extra text around the name.
     */
    private fun shows(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun parentSetsThePinAndBlocksAContactOfTheChild() {
        app.awaitContactList()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.family_menu_title)).performClick()
        app.waitUntil("the child") { shows("Mia") }
        app.compose.onNodeWithText("Mia").performClick()
        app.waitUntil("the child's contacts") { shows("Oma Ilse") }
        // The test waits for the opening load of the permissions, so that it cannot land after the
        // PATCH and overwrite the blocked list.
        app.waitUntil("the loaded permissions") { app.viewModel.childPermissionsMap.value["c1"] != null }

        // The PIN is typed into the editable node labelled "Eltern-PIN".
        app.compose.onNode(hasSetTextAction() and hasText("Eltern-PIN")).performTextInput("4711")
        app.compose.onNodeWithText("Setzen").performClick()
        app.waitUntil("the PIN request") { app.sent("PUT /api/family/children/c1/pin").isNotEmpty() }
        // single() also checks that exactly one PUT was sent; the PIN goes out as the string
        // "4711".
        assertEquals("4711", JSONObject(app.sent("PUT /api/family/children/c1/pin").single().body.readUtf8()).getString("pin"))
        app.waitUntil("the PIN confirmation") { shows("PIN gesetzt") }

        // The block button is found by its content description; only the one contact has it.
        app.compose.onNodeWithContentDescription("Sperren").performClick()
        app.waitUntil("the blocking request") { app.sent("PATCH /api/family/children/c1/permissions").isNotEmpty() }
        val sent = JSONObject(app.sent("PATCH /api/family/children/c1/permissions").single().body.readUtf8())
        // The PATCH carries the complete blocked list, here only the one contact.
        assertEquals("[\"k1\"]", sent.getJSONArray("contact_blocked_ids").toString())
        // The card takes the server's answer: the contact now offers to be unblocked.
        app.waitUntil("the blocked contact") { app.compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Entsperren")).fetchSemanticsNodes().isNotEmpty() }
    }
}
