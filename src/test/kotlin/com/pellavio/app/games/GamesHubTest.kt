/*
 * Drives the signed-in app from the menu into the games hub and checks it against the canned
 * server answers set up in `init`. One test method walks the hub in order: the coin ranking with
 * last month's top entry, the share action producing a PNG chooser, the singleplayer ranking tab,
 * and the history tab. Each step waits on visible text or a started activity, because the screens
 * load asynchronously.
 */
package com.pellavio.app.games

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The games hub shows the server's monthly leaderboards (coins with last month's best, JUMP or Die), shares
 * the shown one as an image, and lists the own game history.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GamesHubTest {
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/games/ranking", """{"ranking":[{"username":"Bob","total_coins":120,"user_id":"u2","rank":1},
            {"username":"Anna","total_coins":80,"user_id":"u1","rank":2}],"reset_at":"01.02.","last_month_top3":[{"username":"Cleo","total_coins":300,"rank":1}]}""")
        app.answer("/api/games/jod/leaderboard", """{"current_month":[{"rank":1,"username":"Dora","score":4200}],"prev_month":[]}""")
        app.answer("/api/games/history", """[{"id":"h1","game_type":"ttt","result":"win","coins":5,"duration_seconds":40,"opponent_username":"Bob"}]""")
    }

    /**
     * Matches the whole text of a node, not a substring, so "120 Münzen" must be a node's full
     * text. It returns a Boolean instead of asserting, so it can serve as a `waitUntil` condition.
     */
    private fun shown(text: String) = app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun hubShowsLeaderboardsSharesThemAndListsTheHistory() {
        app.awaitSignedIn()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("Spiele").performClick()
        app.compose.onNodeWithText("Mit Kontakten spielen").performClick()

        // Bob's 120 coins come from the first ranking entry, and Cleo only appears in
        // `last_month_top3`, so both parts of the ranking answer are shown.
        app.waitUntil("the coin ranking") { shown("120 Münzen") }
        assertTrue(shown("Cleo"))

        app.compose.onNodeWithContentDescription("Rangliste teilen").performClick()
        // `runCatching` turns a failed wait into a result value, so the assertion below can report
        // the latest toast text instead of only the wait's failure.
        val started = runCatching {
            // `waitForIdle` lets pending compose work run before each check. Peeking leaves the
            // started activity queued for `nextStartedActivity` below.
            app.waitUntil("the share sheet") { app.compose.waitForIdle(); shadowOf(app.compose.activity).peekNextStartedActivity() != null }
        }
        assertTrue("no share sheet; toast: ${ShadowToast.getTextOfLatestToast()}", started.isSuccess)
        val chooser = shadowOf(app.compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/png", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // `File.length()` returns 0 for a missing file, so this checks that the shared image was
        // both written and non-empty.
        assertTrue(File(app.context.cacheDir, "share/weltrangliste.png").length() > 0)

        app.compose.onNodeWithText("Singleplayer").performClick()
        app.waitUntil("the JUMP or Die ranking") { app.compose.waitForIdle(); shown("4200 Punkte") }

        app.compose.onNodeWithContentDescription("History").performClick()
        app.waitUntil("the history") { app.compose.waitForIdle(); shown("Tic Tac Toe gegen Bob") }
    }
}
