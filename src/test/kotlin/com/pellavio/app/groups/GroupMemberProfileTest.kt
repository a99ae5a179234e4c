/*
 * Opens a member's profile from inside a group chat and checks that the dialog's media tabs list
 * only what that member sent. Messages from two members are inserted straight into the local store
 * before the chat opens. The member's picture has no text or description, so it is found by
 * geometry among the clickable nodes inside his message. Every wait advances the compose clock by
 * one frame per poll, because the screen's own coroutines only progress on frames.
 */
package com.pellavio.app.groups

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A member's profile from the sender picture in a group chat, with the media the member sent in its tabs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupMemberProfileTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits with the screen's frames running: what the page launches in its own scope runs on them. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    init {
        // Three members are claimed in the list answer, matching the three in the member answer
        // below.
        app.answer("/api/groups", """[{"id":"g1","name":"Wandergruppe","created_by":"u1","member_count":3}]""")
        // Only Ben carries a fake_number, and his profile shows it next to his role.
        app.answer("/api/groups/g1/members", """[{"user_id":"u1","name":"Anna","role":"admin"},{"user_id":"u2","name":"Ben","fake_number":"+4915550002","role":"member"},{"user_id":"u3","name":"Cem","role":"member"}]""")
    }

    /**
     * Matches text anywhere in the tree, including a substring of a longer text.
     */
    private fun has(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun click(s: String) {
        // Waits for a clickable node with the text before clicking it. onNode then fails unless
        // exactly one node matches.
        waitUntil(s) { app.compose.onAllNodes(hasText(s, substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasText(s, substring = true) and hasClickAction()).performClick()
    }

    /** From the contact list into the group, then from Ben's newest message (his picture: the smallest unlabelled button in it) to his media. */
    private fun openBensMedia() {
        app.awaitContactList()
        click("Wandergruppe")
        // Both senders' names must be on screen, so both inserted messages have been rendered.
        waitUntil("Ben's message") { has("Ben") && has("Cem") }
        // Of all nodes showing "Ben", the lowest on screen is taken.
        val message = app.compose.onAllNodes(hasText("Ben")).fetchSemanticsNodes().maxBy { it.boundsInRoot.top }
        // Keeps clickable nodes with neither text nor content description whose centre lies inside
        // that message's bounds, then takes the one with the smallest area.
        val avatar = app.compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null }
            .filter { message.boundsInRoot.contains(it.boundsInRoot.center) }
            .minBy { it.boundsInRoot.width * it.boundsInRoot.height }
        // The picture has no label to match on, so it is matched by its semantics id.
        app.compose.onNode(SemanticsMatcher("Ben's picture") { it.id == avatar.id }).performClick()
        // Opens the profile dialog from the menu that the picture opens.
        click("Profil & Medien")
    }

    /** The tab row scrolls: a tab right of the screen is scrolled into view first. */
    private fun tab(s: String) {
        waitUntil(s) { has(s) }
        // performScrollTo brings a tab that lies off-screen in the scrolling row into view before
        // it is clicked.
        app.compose.onNode(hasText(s)).performScrollTo().performClick()
    }

    /**
     * Restricts a text match to nodes inside a dialog, so the same text in the chat behind it does
     * not count.
     */
    private fun inDialog(s: String) = hasText(s, substring = true) and hasAnyAncestor(isDialog())

    @Test
    fun membersProfileShowsOnlyTheMediaTheMemberSent() {
        val now = System.currentTimeMillis()
        runBlocking {
            val dao = app.viewModel.messageDao
            // Cem's picture is two seconds older. It is in the same chat but must not appear in
            // Ben's tab.
            dao.insertMessage(MessageEntity(chatId = "g1", senderId = "u3", receiverId = "g1", content = null, mediaUrl = "/uploads/see.jpg", mediaType = "image", timestamp = now - 2000, isSent = true))
            dao.insertMessage(MessageEntity(chatId = "g1", senderId = "u2", receiverId = "g1", content = null, mediaUrl = "/uploads/gipfel.jpg", mediaType = "image", timestamp = now - 1000, isSent = true))
        }
        openBensMedia()

        // One picture of Ben's; Cem's picture is not his.
        waitUntil("the member's media") { has("Fotos & Videos (1)") && has("+4915550002 · Mitglied") }
        // Takes the lowest unlabelled clickable node inside the dialog as the picture tile.
        val tile = app.compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .filter { it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null }
            .maxBy { it.boundsInRoot.top }
        app.compose.onNode(SemanticsMatcher("the picture") { it.id == tile.id }).performClick()
        // The large view is recognised by its share button.
        waitUntil("the picture shown large") { app.compose.onAllNodes(hasContentDescription("Teilen")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The list tabs of the same page: a document as a card with its name, a voice message as a playable bubble. */
    @Test
    fun documentsAndVoiceMessagesShowInTheirTabs() {
        val now = System.currentTimeMillis()
        runBlocking {
            val dao = app.viewModel.messageDao
            dao.insertMessage(MessageEntity(chatId = "g1", senderId = "u3", receiverId = "g1", content = "Hallo", timestamp = now - 3000, isSent = true))
            // The card must show the file name decoded from the last path segment:
            // "Tourenplan%202026.pdf" appears as "Tourenplan 2026.pdf".
            dao.insertMessage(MessageEntity(chatId = "g1", senderId = "u2", receiverId = "g1", content = null, mediaUrl = "/uploads/Tourenplan%202026.pdf", mediaType = "document", timestamp = now - 2000, isSent = true))
            dao.insertMessage(MessageEntity(chatId = "g1", senderId = "u2", receiverId = "g1", content = null, mediaUrl = "/uploads/gruss.m4a", mediaType = "audio", timestamp = now - 1000, isSent = true))
        }
        openBensMedia()
        // Each tab label carries its count, here one document and one audio of Ben's. Cem's text
        // message counts in neither tab.
        tab("Dokumente (1)")
        waitUntil("the document card with its name") { app.compose.onAllNodes(inDialog("Tourenplan 2026.pdf")).fetchSemanticsNodes().isNotEmpty() }
        tab("Audios (1)")
        waitUntil("the voice bubble") {
            app.compose.onAllNodes(inDialog("Sprachnachricht")).fetchSemanticsNodes().isNotEmpty() &&
                app.compose.onAllNodes(hasContentDescription("Abspielen") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
