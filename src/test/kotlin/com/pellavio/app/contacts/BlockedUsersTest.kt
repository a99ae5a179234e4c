/*
 * Signs in, opens the blocked list from the contact list's menu, unblocks Dora and expects the
 * list to empty. /api/blocks first lists Dora and is switched to answer empty only once both
 * initial loads have settled. That way the empty list can come only from the reload after the
 * unblock.
 */
package com.pellavio.app.contacts

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** "Blockierte Nutzer" from the contact list's menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlockedUsersTest {
    @get:Rule
    val app = SignedInApp()

    /**
     * True when at least one node shows the text.
     */
    private fun hasText(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun dismissPushHint() {
        // The push hint appears only sometimes; when present, it is closed so it does not cover
        // the menu.
        if (hasText("Später")) app.compose.onNodeWithText("Später").performClick()
    }

    @Test
    fun blockedUserIsUnblocked() {
        app.answer("/api/blocks", """[{"blocked_id":"u9","name":"Dora","fake_number":"+491708888"}]""")
        app.answer("/api/blocks/unblock", "")
        app.awaitSignedIn()
        app.waitUntil("the contact list") { app.compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        dismissPushHint()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.blocked_users_title)).performClick()
        app.waitUntil("the blocked user") { hasText("Dora") }
        // The session's own load and the screen's load both answer before the tap, so neither lands after it.
        app.waitUntil("both loads") { app.sent("GET /api/blocks").size >= 2 }
        // A further 500 ms of wall-clock time pass before the answer is switched.
        val settled = System.currentTimeMillis() + 500
        app.waitUntil("the loads to land") { System.currentTimeMillis() > settled }
        // From here on the list answers empty, so the emptied screen proves a reload.
        app.answer("/api/blocks", "[]")
        // Unblocking takes two taps: the row's action from the string resources, then "Entsperren"
        // in the confirmation.
        app.compose.onNodeWithText(app.context.getString(R.string.contacts_unblock_confirm)).performClick()
        app.compose.onNodeWithText("Entsperren").performClick()
        app.waitUntil("the unblock request") { app.sent("POST /api/blocks/unblock").isNotEmpty() }
        // Exactly one unblock request is expected, naming Dora's id u9.
        assertTrue(app.sent("POST /api/blocks/unblock").single().body.readUtf8().contains("\"blocked_id\":\"u9\""))
        // The list reloads in the screen's own scope, which moves when the screen is idled.
        app.waitUntil("the emptied list") { app.compose.waitForIdle(); hasText("Du hast niemanden blockiert") }
    }
}
