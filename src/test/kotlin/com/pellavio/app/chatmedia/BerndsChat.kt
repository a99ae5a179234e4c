package com.pellavio.app.chatmedia

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.pellavio.app.chat.ChatPeer
import com.pellavio.app.testing.SignedInApp

/**
 * Anna's chat with her contact Bernd (u2, a [ChatPeer]: his key in the contact list and the chat
 * socket, whose frames from the app are recorded) and the way into it. Set up in the test class's
 * field initializer.
 */
class BerndsChat(private val app: SignedInApp) {
    val peer = ChatPeer(app)
    val frames = peer.frames

    /** The payloads of the chat messages the app sent over the socket. */
    fun sentMessages() = frames.filter { it.optString("type") == "message" }.map { it.getJSONObject("payload") }

    fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) {
        app.waitUntil("\"$text\" on screen") { shows(text) }
        app.compose.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }

    /** From the contact list into Bernd's chat, once the socket is up. */
    fun open() {
        app.awaitContactList()
        app.waitUntil("Bernd in the contact list and the chat socket") { shows("Bernd") && peer.connected }
        click("Bernd")
        app.waitUntil("the chat screen") { app.compose.onAllNodes(hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isNotEmpty() }
    }
}
