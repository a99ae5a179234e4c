/*
 * Drives the signed-in app through its start-up version check against a stubbed version route,
 * then reads the UI through Compose semantics and the stored snooze time. The version answer is
 * registered in init, before the rule starts the app, so the first check already sees version
 * 10.5.0 and its changelog. laterIn picks the postpone button of one particular dialog, and shows
 * tests whether any node contains a text, so the test copes with a second dialog that may be open
 * at the same time.
 */
package com.pellavio.app.account

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The update check at start: a newer version on the server is offered, can be put off and reopened. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateCheckTest {
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/app/version", """{"version":"10.5.0","apk_url":"https://app.example/app.apk","changelog":"Neu: Sprachnotizen"}""")
    }

    /**
     * Matching on the dialog's own text narrows onNode to a single node when the push hint's
     * dialog shows a Später button too; onNode fails on more than one match.
     */
    private fun laterIn(dialogText: String) = app.compose.onNode(
        hasText("Später") and hasClickAction() and hasAnyAncestor(isDialog() and hasAnyDescendant(hasText(dialogText, substring = true))),
    )

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so this works as a yes/no
     * check inside waitUntil, where onNodeWithText would throw while the dialog is still absent.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun newerVersionIsOfferedAndPutOff() {
        app.awaitSignedIn()
        app.waitUntil("the update hint") { shows("Version 10.5.0 ist da.") }
        assertTrue(shows("Neu: Sprachnotizen"))
        // The push hint may stand there as well, with a "Später" of its own.
        if (shows("Hintergrundverbindung")) laterIn("Hintergrundverbindung").performClick()
        laterIn("Version 10.5.0").performClick()
        app.waitUntil("the hint put off") { !shows("Version 10.5.0 ist da.") }
        val snoozedUntil = app.context.getSharedPreferences("lethe_update", Context.MODE_PRIVATE).getLong("snoozed_until", 0L)
        // The snooze must reach more than an hour past now: 60 * 60 * 1000 = 3,600,000 ms, and the
        // 1000L makes the product a Long before it is added.
        assertTrue(snoozedUntil > System.currentTimeMillis() + 60 * 60 * 1000L)

        // The top bar keeps a way back to it.
        app.compose.onNodeWithContentDescription("Update verfügbar").performClick()
        app.waitUntil("the hint again") { shows("Version 10.5.0 ist da.") }
    }
}
