/*
 * Checks the info of an own group message, reached from the chat's selection bar. It shows who has
 * read the message and which members have not. Two messages are stored locally, one from another
 * member and one own message with id m5. The reads answer names Ben as the only reader. The test
 * first shows that selecting another member's message offers no Info action, then opens Info on
 * the own message and checks both lists.
 */
package com.pellavio.app.groups

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The info of an own group message from the chat's selection bar: who has read it and who not yet. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessageInfoTest {
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/groups", """[{"id":"g1","name":"Wandergruppe","created_by":"u1","member_count":3}]""")
        app.answer("/api/groups/g1/members", """[{"user_id":"u1","name":"Anna","role":"admin"},{"user_id":"u2","name":"Ben","role":"member"},{"user_id":"u3","name":"Cem","role":"member"}]""")
        // Only Ben has read m5. Cem must then appear as not yet read.
        app.answer("/api/groups/g1/messages/m5/reads", """[{"user_id":"u2","name":"Ben","read_at":"2026-07-04T08:15:00Z"}]""")
    }

    /** Waits with the screen's frames running: what the chat launches in its own scope runs on them. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }
    private fun has(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * True as soon as any node carries the description "Info", which is the selection bar's info
     * action.
     */
    private fun infoOffered() = app.compose.onAllNodes(hasContentDescription("Info")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun ownGroupMessageShowsItsReadersAndTheMembersStillToRead() {
        runBlocking {
            val now = System.currentTimeMillis()
            // The other member's message is a minute older than the own one.
            app.viewModel.messageDao.insertMessage(MessageEntity(messageId = "m4", chatId = "g1", senderId = "u2", receiverId = "g1", content = "Wer kommt mit?", timestamp = now - 60_000, isSent = true))
            app.viewModel.messageDao.insertMessage(MessageEntity(messageId = "m5", chatId = "g1", senderId = "u1", receiverId = "g1", content = "Treffpunkt 9 Uhr", timestamp = now, isSent = true))
        }
        app.awaitContactList()
        app.compose.onNode(hasText("Wandergruppe") and hasClickAction()).performClick()
        // The unread list is built from these members, so the test waits for all three before
        // opening the info.
        waitUntil("the group's members") { app.viewModel.groupMembers.value["g1"]?.size == 3 }
        waitUntil("the messages") { has("Treffpunkt 9 Uhr") && has("Wer kommt mit?") }

        // Another member's message offers no info.
        app.compose.onNode(hasText("Wer kommt mit?")).performTouchInput { longClick() }
        // The bar's count shows one selected message.
        waitUntil("the selection bar") { has("1 ausgewählt") }
        assertTrue(!infoOffered())
        // Ends the selection, so the next long press starts a new one with only the own message.
        app.compose.onNode(hasContentDescription("Auswahl beenden")).performClick()

        app.compose.onNode(hasText("Treffpunkt 9 Uhr")).performTouchInput { longClick() }
        waitUntil("the info action") { infoOffered() }
        app.compose.onNode(hasContentDescription("Info")).performClick()
        // The reads are fetched for the selected message's id.
        waitUntil("the reads asked for") { app.sent("GET /api/groups/g1/messages/m5/reads").isNotEmpty() }
        // The three members, minus the sender Anna, minus the reader Ben, leave Cem as the one
        // unread member: (1) in each list.
        waitUntil("the readers shown") { has("Gelesen von (1)") && has("Noch nicht gelesen (1)") && has("Cem") }
        // Ben appears as a reader. A substring check alone would not prove where, so this checks
        // for an exact "Ben" node.
        assertTrue(app.compose.onAllNodes(hasText("Ben")).fetchSemanticsNodes().isNotEmpty())
        // The sender herself is in neither list.
        assertTrue(!has("Anna"))
    }
}
