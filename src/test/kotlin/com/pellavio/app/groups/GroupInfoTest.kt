/*
 * Drives the group info and group calendar screens through Compose UI under Robolectric, against
 * mock answers that change with the requests already sent. The member answer drops Ben once his
 * DELETE was sent and adds Dora once the add POST was sent, and appointment() rebuilds the
 * appointment from the vote, confirmation, final-approve and rsvp posts. So each refetch shows the
 * state the UI is expected to have reached. The local waitUntil advances a frame before each
 * check, and click clicks the last of several matching nodes by semantics id. Several nodes are
 * found by geometry, because they have neither text nor description.
 */
package com.pellavio.app.groups

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The group info from the group chat's header: members (removing and adding one) and who has seen a medium. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupInfoTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits with the screen's frames running: what the page launches in its own scope runs on them. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    init {
        // Anna created the group, so she may remove and add members; three members to start with.
        app.answer("/api/groups", """[{"id":"g1","name":"Wandergruppe","created_by":"u1","member_count":3}]""")
        app.answer("/api/groups/g1/members") {
            // Each fetch reflects the edits made so far: Ben's entry is dropped once his removal
            // was requested, and Dora's is appended once an add was posted.
            val ben = if (app.sent("DELETE /api/groups/g1/members/u2").isEmpty()) """{"user_id":"u2","name":"Ben","role":"member"},""" else ""
            val dora = if (app.sent("POST /api/groups/g1/members").isEmpty()) "" else """,{"user_id":"u4","name":"Dora","role":"member"}"""
            okhttp3.mockwebserver.MockResponse().setBody("""[{"user_id":"u1","name":"Anna","role":"admin"},$ben{"user_id":"u3","name":"Cem","role":"member"}$dora]""")
        }
        app.answer("/api/groups/g1/members/u2", "{}")
        // One path for both methods: a POST records a view, and any other request gets the viewer
        // list, which holds only Cem.
        app.answer("/api/groups/g1/messages/m2/views") { req ->
            okhttp3.mockwebserver.MockResponse().setBody(if (req.method == "POST") "{}" else """[{"user_id":"u3","name":"Cem"}]""")
        }
    }

    private fun has(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun click(s: String) {
        waitUntil(s) { app.compose.onAllNodes(hasText(s, substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // Takes the last match in fetch order and clicks it through a matcher on its semantics id,
        // since onNode fails when more than one node matches.
        app.compose.onAllNodes(hasText(s, substring = true) and hasClickAction()).fetchSemanticsNodes().last().let { n ->
            app.compose.onNode(SemanticsMatcher(s) { it.id == n.id }).performClick()
        }
    }

    @Test
    fun membersAreRemovedAndAddedAndAMediumsViewersAreShown() {
        runBlocking {
            // Dora as a contact who is not a member, so she can be offered in the add picker.
            app.viewModel.contactDao.insertContact(ContactEntity(userId = "u4", fakeNumber = "400", username = "Dora"))
            // An image message from Ben with no text, so the media list has one photo and the
            // viewer list has a message to query.
            app.viewModel.messageDao.insertMessage(MessageEntity(messageId = "m2", chatId = "g1", senderId = "u2", receiverId = "g1", content = null, mediaUrl = "/uploads/gipfel.jpg", mediaType = "image", timestamp = System.currentTimeMillis(), isSent = true))
        }
        app.awaitContactList()
        app.compose.onNode(hasText("Wandergruppe") and hasClickAction()).performClick()
        waitUntil("the group's members") { app.viewModel.groupMembers.value["g1"]?.size == 3 }
        // The group's picture in the chat's header (the unlabelled button left of its name) opens the group info.
        waitUntil("the chat's header") { app.compose.onAllNodes(hasText("Wandergruppe")).fetchSemanticsNodes().size == 1 }
        val name = app.compose.onNode(hasText("Wandergruppe")).fetchSemanticsNode()
        // The picture is the clickable node with no text or description that lies left of the name
        // (allowing one pixel), nearest by vertical center offset plus horizontal gap.
        val picture = app.compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null }
            .filter { it.boundsInRoot.right <= name.boundsInRoot.left + 1 }
            .minBy { kotlin.math.abs(it.boundsInRoot.center.y - name.boundsInRoot.center.y) + kotlin.math.abs(it.boundsInRoot.right - name.boundsInRoot.left) }
        app.compose.onNode(SemanticsMatcher("the group's picture") { it.id == picture.id }).performClick()
        waitUntil("the group info") { has("3 Mitglieder") && has("Cem") }

        // The creator removes Ben after confirming; the group's sender key is renewed without him.
        val oldKey = runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u1") }?.keyBase64
        // One remove button per member row; index 1 is taken as Ben's, the second entry in the
        // member answer.
        val remove = app.compose.onAllNodes(hasContentDescription("Entfernen")).fetchSemanticsNodes()
        assertEquals(3, remove.size)
        app.compose.onNode(SemanticsMatcher("Ben's remove button") { it.id == remove[1].id }).performClick()
        // Confirms the removal in the dialog.
        click("Entfernen")
        waitUntil("the removal") { app.sent("DELETE /api/groups/g1/members/u2").isNotEmpty() }
        waitUntil("Ben gone") { app.viewModel.groupMembers.value["g1"]?.none { it.userId == "u2" } == true && has("2 Mitglieder") }
        // The key must exist and differ from the one before; before the removal there may have
        // been none.
        waitUntil("the renewed key") { runBlocking { app.viewModel.groupSenderKeyDao.getKey("g1", "u1") }?.keyBase64.let { it != null && it != oldKey } }

        // The admin adds a contact who is not yet a member.
        click("Mitglieder hinzufügen")
        click("Dora")
        click("Hinzufügen")
        waitUntil("Dora added") { app.viewModel.groupMembers.value["g1"]?.any { it.userId == "u4" } == true }
        // The add sends exactly Dora's id.
        assertEquals("""{"member_ids":["u4"]}""", app.sent("POST /api/groups/g1/members").single().body.readUtf8())

        // Ben's picture: opening it records the view and lists who has seen it.
        click("Medien")
        waitUntil("the media") { has("Fotos & Videos (1)") }
        // The tile is the lowest clickable node in the dialog that has neither text nor
        // description.
        val tile = app.compose.onAllNodes(hasClickAction() and androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog())).fetchSemanticsNodes()
            .filter { it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null }
            .maxBy { it.boundsInRoot.top }
        app.compose.onNode(SemanticsMatcher("the picture") { it.id == tile.id }).performClick()
        // Opening the picture posts the view.
        waitUntil("the recorded view") { app.sent("POST /api/groups/g1/messages/m2/views").isNotEmpty() }
        waitUntil("the picture shown large") { app.compose.onAllNodes(hasContentDescription("Teilen")).fetchSemanticsNodes().isNotEmpty() }
        // The last "Schließen" closes the large view and leaves the media list with its viewers.
        app.compose.onAllNodes(hasContentDescription("Schließen")).fetchSemanticsNodes().last().let { n ->
            app.compose.onNode(SemanticsMatcher("close") { it.id == n.id }).performClick()
        }
        waitUntil("the viewers") { has("Gesehen von") && has("Cem") }
    }

    /** The group's one appointment as the server has it after the requests sent so far. */
    private fun appointment(): String {
        fun sent(what: String) = app.sent("POST /api/appointments/a1/$what").isNotEmpty()
        // The later step wins: final after a final approval, then confirmation, otherwise still
        // voting.
        val status = if (sent("final-approve")) "final" else if (sent("confirmation")) "confirmation" else "voting"
        // o1 is selected only once the vote has moved past voting; while voting, the JSON literal
        // null.
        val chosen = if (status == "voting") "null" else "\"o1\""
        return """{"id":"a1","group_id":"g1","title":"Gipfeltour","created_by":"u1","status":"$status","selected_option_id":$chosen,""" +
            """"rsvps":${if (sent("rsvp")) """{"u1":"yes"}""" else "{}"},"options":[{"id":"o1","date":"2026-07-04T08:00:00","votes":[${if (sent("vote")) "\"u1\"" else ""}]},""" +
            """{"id":"o2","date":"2026-07-05T08:00:00","votes":[]}]}"""
    }

    @Test
    fun groupCalendarProposesVotesConfirmsAndAnswersAnAppointment() {
        // A POST gets the new appointment; a GET lists nothing until a proposal was posted, then
        // that one appointment.
        app.answer("/api/groups/g1/appointments") { req ->
            okhttp3.mockwebserver.MockResponse().setBody(if (req.method == "POST") appointment() else if (app.sent("POST /api/groups/g1/appointments").isEmpty()) "[]" else "[${appointment()}]")
        }
        // Every action on a1 answers with the appointment's current state, so the screen refreshes
        // from it.
        app.answer("/api/appointments/a1/*") { okhttp3.mockwebserver.MockResponse().setBody(appointment()) }
        app.awaitContactList()
        app.compose.onNode(hasText("Wandergruppe") and hasClickAction()).performClick()
        waitUntil("the group's members") { app.viewModel.groupMembers.value["g1"]?.size == 3 }
        app.compose.onNode(hasContentDescription("Chat-Menü")).performClick()
        click("Gruppenkalender")
        waitUntil("the empty calendar") { has("Keine Termine") }

        click("Neuer Termin")
        waitUntil("the form") { has("Vorschlag 1") }
        app.compose.onNode(hasSetTextAction() and hasText("Titel")).performTextInput("Gipfeltour")
        // Entered in the form's day.month.year format; the request must carry it as ISO date and
        // time.
        app.compose.onNode(hasSetTextAction() and hasText("Vorschlag 1", substring = true)).performTextInput("04.07.2026 08:00")
        click("Vorschlag hinzufügen")
        app.compose.onNode(hasSetTextAction() and hasText("Vorschlag 2", substring = true)).performTextInput("05.07.2026 08:00")
        click("Erstellen")
        waitUntil("the proposal") { app.sent("POST /api/groups/g1/appointments").isNotEmpty() }
        val dates = JSONObject(app.sent("POST /api/groups/g1/appointments").single().body.readUtf8()).getJSONArray("proposed_dates")
        // Compares only the first 16 characters, date plus hours and minutes, so seconds or an
        // offset in the request do not matter.
        assertEquals(listOf("2026-07-04T08:00", "2026-07-05T08:00"), (0 until dates.length()).map { dates.getString(it).take(16) })

        // Vote for the first date, put it up for confirmation, approve it finally and accept.
        waitUntil("the appointment") { has("Gipfeltour") && app.compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 2 }
        // The first toggle is the vote for o1.
        app.compose.onAllNodes(isToggleable()).fetchSemanticsNodes().first().let { n -> app.compose.onNode(SemanticsMatcher("vote") { it.id == n.id }).performClick() }
        waitUntil("the vote") { app.sent("POST /api/appointments/a1/vote").isNotEmpty() }
        assertEquals("""{"option_ids":["o1"]}""", app.sent("POST /api/appointments/a1/vote").single().body.readUtf8())
        // The count comes from the refetched appointment, which now lists Anna's vote.
        waitUntil("the counted vote") { has("(1 Stimmen)") }
        // The first "Wählen" belongs to o1 and puts it up for confirmation.
        app.compose.onAllNodes(hasText("Wählen") and hasClickAction()).fetchSemanticsNodes().first().let { n -> app.compose.onNode(SemanticsMatcher("choose") { it.id == n.id }).performClick() }
        waitUntil("the confirmation") { app.sent("POST /api/appointments/a1/confirmation").isNotEmpty() }
        assertEquals("""{"option_id":"o1"}""", app.sent("POST /api/appointments/a1/confirmation").single().body.readUtf8())
        click("Endgültig bestätigen")
        waitUntil("the final approval") { app.sent("POST /api/appointments/a1/final-approve").isNotEmpty() }
        // Its answer must be in before the next one, or it would replace the answered appointment.
        waitUntil("the approved appointment") { !has("Endgültig bestätigen") }
        // Only after the approved state is shown, so the rsvp answer is not overwritten by the
        // approval's answer.
        click("Zusage")
        waitUntil("the answer") { app.sent("POST /api/appointments/a1/rsvp").isNotEmpty() }
        waitUntil("the answer shown") { has("✓ Zusage") }
        // Accepting sends the status "yes".
        assertEquals("""{"status":"yes"}""", app.sent("POST /api/appointments/a1/rsvp").single().body.readUtf8())
    }
}
