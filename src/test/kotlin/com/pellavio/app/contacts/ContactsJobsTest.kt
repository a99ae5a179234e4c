/*
 * Drives the home screen's contact jobs through a signed-in app that answers from canned server
 * responses. The init block registers one accepted partner and one pending request. Each test then
 * waits for the UI, acts on it or on the view model, and checks the requests the app sent. A test
 * registers a new answer for a path just before the action whose effect it checks, because later
 * calls get the newer answer. Push messages enter through the messaging service created by
 * Robolectric, in the same way a delivered data message would.
 */
package com.pellavio.app.contacts

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.pellavio.app.LetheFcmService
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.addContact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The contact list (home screen) and the jobs that start from it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsJobsTest {
    /**
     * JUnit only finds a rule on a public field or getter, so the Kotlin property is annotated on
     * its getter; the rule supplies the compose rule, the fake server and the view model used
     * below.
     */
    @get:Rule
    val app = SignedInApp()

    /**
     * The constructor runs before the rule's statement, so these answers are in place for the
     * app's first load. The tests at 73 and 105 override them for that first load before waiting
     * for sign-in.
     */
    init {
        app.answer("/api/contacts", """[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd"}]""")
        app.answer("/api/contacts/pending", """[{"contact_entry_id":"e7","from_user_id":"u3","from_fake_number":"+491705555","from_name":"Carla"}]""")
    }

    /**
     * It uses fetchSemanticsNodes, which returns an empty list on no match rather than failing, so
     * it can be polled inside waitUntil; substring lets the request line match when the name and
     * number sit inside a longer text.
     */
    private fun shows(text: String, substring: Boolean = false) =
        app.compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listShowsTheServersContactsAndAPendingRequestIsAccepted() {
        app.awaitSignedIn()
        app.waitUntil("the contact from the server") { shows("Bernd") }
        // runBlocking because the DAO lookup suspends; the `!!` fails the test if the server's
        // contact was never stored locally.
        runBlocking { assertEquals("accepted", app.viewModel.contactDao.getContactById("u2")!!.status) }

        // The first open request asks right on the home screen.
        app.waitUntil("the request") { shows("Carla (+491705555)", substring = true) }
        // Swapped before the click, so the refresh after accepting returns both partners and no
        // open requests.
        app.answer("/api/contacts", """[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd"},
            {"partner_id":"u3","partner_fake_number":"+491705555","partner_name":"Carla"}]""")
        app.answer("/api/contacts/respond", "")
        app.answer("/api/contacts/pending", "[]")
        // This is the accept button of the request shown on the home screen.
        app.compose.onNodeWithText("Annehmen").performClick()
        app.waitUntil("the answer") { app.sent("POST /api/contacts/respond").isNotEmpty() }
        // single() also fails if more than one respond call went out; the body must carry the
        // entry id e7 from the pending list, not the sender's user id u3.
        val body = app.sent("POST /api/contacts/respond").single().body.readUtf8()
        assertTrue(body, body.contains("\"entry_id\":\"e7\"") && body.contains("\"action\":\"accept\""))
    }

    /**
     * Creates a fresh service instance on each call and hands it a RemoteMessage whose data map
     * holds the given pairs as strings.
     */
    private fun push(vararg data: Pair<String, String>) = Robolectric.buildService(LetheFcmService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    @Test
    fun contactRequestByPushShowsTheRequest() {
        // Empty at first, so the request can only appear if the push makes the app fetch the
        // pending list again.
        app.answer("/api/contacts/pending", "[]")
        // The contact list looks at the requests when it opens, before the push.
        app.awaitContactList()
        // Changed after the list has opened and before the push, so a shown request proves that
        // the push triggered a refetch.
        app.answer("/api/contacts/pending", """[{"contact_entry_id":"e7","from_user_id":"u3","from_fake_number":"+491705555","from_name":"Carla"}]""")
        push("type" to "contact_request", "sender_id" to "u3", "sender_name" to "Carla")
        app.waitUntil("the request") { shows("Carla (+491705555)", substring = true) }
    }

    @Test
    fun announcementByPushListsTheTeamChat() {
        app.awaitSignedIn()
        app.waitUntil("the contact from the server") { shows("Bernd") }
        // The refetched list adds the team partner; a message push from sender "team" must make
        // the list load again for the chat to appear.
        app.answer("/api/contacts", """[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd"},
            {"partner_id":"team","partner_fake_number":"+490","partner_name":"Team"}]""")
        push("type" to "message", "sender_id" to "team", "sender_name" to "Team", "message_id" to "a1", "body" to "Neu hier")
        app.waitUntil("the Team chat") { shows("Team") }
    }

    @Test
    fun refusedRequestStaysOpen() {
        // The respond call fails with 500; it is registered before sign-in because init leaves
        // this path unanswered.
        app.answer("/api/contacts/respond", """{"detail":"kaputt"}""", code = 500)
        app.awaitSignedIn()
        app.waitUntil("the request") { shows("Carla (+491705555)", substring = true) }
        app.compose.onNodeWithText("Ablehnen").performClick()
        app.waitUntil("the answer") { app.sent("POST /api/contacts/respond").isNotEmpty() }
        // The reject action was sent, and the request is still displayed after the failed answer,
        // as the next line asserts.
        assertTrue(app.sent("POST /api/contacts/respond").single().body.readUtf8().contains("\"action\":\"reject\""))
        // The server did not take it, so the request is still there to answer.
        app.compose.onNodeWithText("Ablehnen").assertIsDisplayed()
    }

    @Test
    fun addingByNumberSendsARequestAndShowsTheServersError() {
        app.answer("/api/contacts", "[]")
        app.awaitSignedIn()
        // The contact list shows each message as a snackbar and then clears it, so every value is kept.
        val messages = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Dispatchers.Unconfined starts collecting at once in the calling thread, so the collector
        // is subscribed before addContact runs; null states, which mark a cleared message, are
        // skipped.
        CoroutineScope(Dispatchers.Unconfined).launch { app.viewModel.statusMessage.collect { it?.let(messages::add) } }
        // The per-request form lets POST (the add) fail with 404 while GET of the list still
        // returns an empty array.
        app.answer("/api/contacts") { req ->
            if (req.method == "POST") okhttp3.mockwebserver.MockResponse().setResponseCode(404).setBody("{}")
            else okhttp3.mockwebserver.MockResponse().setBody("[]")
        }
        app.viewModel.addContact("+491701111")
        // The app reports the failed add as a status message starting with "Fehler: 404".
        app.waitUntil("the failure") { messages.any { it.startsWith("Fehler: 404") } }

        // The second answer accepts the add with status pending and keeps the list empty.
        app.answer("/api/contacts") { req ->
            okhttp3.mockwebserver.MockResponse().setBody(if (req.method == "POST") """{"status":"pending"}""" else "[]")
        }
        app.viewModel.addContact("+491701111")
        app.waitUntil("the sent request") { "Kontaktanfrage gesendet!" in messages }
        // last() picks the second add, the one sent after the 404.
        val body = app.sent("POST /api/contacts").last().body.readUtf8()
        // The body carries the typed number as fake_number and the signed-in user's id u1 as
        // my_lethe_id.
        assertTrue(body, body.contains("\"fake_number\":\"+491701111\"") && body.contains("\"my_lethe_id\":\"u1\""))
    }
}
