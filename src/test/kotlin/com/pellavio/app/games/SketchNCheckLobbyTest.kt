/*
 * Tests the SketchNCheck lobby against canned round lists and a `GameRelay`, whose `relayed`
 * messages are read back by type and whose `fromBob` injects messages from Bob. Each test opens
 * the lobby through the menu, waits for visible text, then checks relay messages, sent requests or
 * the view model's `sknChBgGame`. Two tests replace the `init` round list with a round hosted by
 * u1 (Anna), which the lobby shows as the user's own. The last test sets `sknChBgGame` directly
 * and moves the test clock, so the background check runs without any UI.
 */
package com.pellavio.app.games

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.MainViewModel
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The Sketch'n'Check lobby lists the server's open rounds and joins one, greeting the host over the relay;
 * an own round waiting in the background is polled from the contact list and opens the lobby once full.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SketchNCheckLobbyTest {
    @get:Rule
    val app = SignedInApp()

    /**
     * The relay is built from the app rule. `relayed` holds JSON messages whose `type`,
     * `receiver_id` and `payload` are checked below.
     */
    private val relay = GameRelay(app)
    private val relayed = relay.relayed

    init {
        // The listed round g1 is hosted by u2 (Bob) and is full at 2 of 2. The first test expects
        // the greeting to go to u2, and the last test expects this round to count as full.
        app.answer("/api/games/sknch", """[{"id":"g1","host_id":"u2","host_name":"Bob","status":"open","countdown":60,"player_count":2,"players":2}]""")
        // The join answer reports the round as running, yet the app is still expected to show the
        // waiting room for the host's start.
        app.answer("/api/games/sknch/g1/join", """{"id":"g1","host_id":"u2","host_name":"Bob","status":"running","countdown":60,"player_count":2,"players":2}""")
    }

    private fun shown(text: String) = app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun openSketchNCheck() {
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("Spiele").performClick()
        app.compose.onNodeWithText("SketchNCheck").performClick()
    }

    @Test
    fun lobbyJoinsAnOpenRoundAndGreetsTheHost() {
        app.awaitSignedIn()
        // The relay must be connected before joining, or the `sknch_hello` sent on join could not
        // be recorded.
        app.waitUntil("the relay connection") { relay.connected }
        openSketchNCheck()
        app.waitUntil("the open round") { app.compose.waitForIdle(); shown("Bob") }
        app.compose.onNodeWithText("Beitreten").performClick()

        app.waitUntil("the greeting") { app.compose.waitForIdle(); relayed.any { it.getString("type") == "sknch_hello" } }
        val hello = relayed.first { it.getString("type") == "sknch_hello" }
        assertEquals("u2", hello.getString("receiver_id"))
        // The greeting carries the signed-in user's name, Anna, in its payload.
        assertEquals("Anna", hello.getJSONObject("payload").getString("name"))
        // Exactly one join request is allowed, so a repeated click or a retried join would fail
        // here.
        assertEquals(1, app.sent("POST /api/games/sknch/g1/join").size)
        app.waitUntil("the waiting room") { shown("Warte auf den Start durch den Gastgeber …") }
    }

    @Test
    fun ownRoundOpenedFromTheListWaitsForItsPlayerCount() {
        // This answer takes the place of the one from `init`. With `host_id` u1 the round shows as
        // "Deine Runde", and 1 of `player_count` 3 gives the text "(1/3)".
        app.answer("/api/games/sknch", """[{"id":"g2","host_id":"u1","host_name":"Anna","status":"open","countdown":90,"player_count":3,"players":1}]""")
        app.awaitSignedIn()
        openSketchNCheck()
        app.waitUntil("the own round") { app.compose.waitForIdle(); shown("Deine Runde") }
        app.compose.onNodeWithText("Öffnen").performClick()
        app.waitUntil("the waiting room for three") { app.compose.waitForIdle(); shown("Warte auf Mitspieler (1/3)") }
    }

    @Test
    fun ownRoundResumedFromTheBackgroundStartsWithItsTimePerRound() {
        val round = """{"id":"g2","host_id":"u1","host_name":"Anna","status":"open","countdown":90,"player_count":2,"players":1}"""
        // A POST (publishing) gets the single round object and a GET gets a one-element list. This
        // way both publishing and the later lookups of the background round find g2.
        app.answer("/api/games/sknch") { req -> MockResponse().setBody(if (req.method == "POST") round else "[$round]") }
        app.awaitSignedIn()
        app.waitUntil("the relay connection") { relay.connected }
        openSketchNCheck()
        app.waitUntil("the lobby") { app.compose.waitForIdle(); shown("Veröffentlichen") }
        // Selects 90 seconds per round, which the start message must carry as `countdown` 90 at
        // the end of this test.
        app.compose.onNodeWithText("90s").performClick()
        app.compose.onNodeWithText("Veröffentlichen").performClick()
        // The waiting room opens once the snackbar about the published round is gone.
        app.waitUntil("the waiting room") { app.compose.mainClock.advanceTimeBy(500); shown("Warte auf Mitspieler (1/2)") }
        // The host leaves the screen; the round waits in the background and is taken up again.
        app.compose.onNodeWithContentDescription("Zurück").performClick()
        // Leaving the waiting room is expected to keep the round in the view model's `sknChBgGame`
        // rather than dropping it.
        app.waitUntil("the round in the background") { app.compose.waitForIdle(); app.viewModel.sknChBgGame.value != null }
        openSketchNCheck()
        app.waitUntil("the waiting room again") { app.compose.waitForIdle(); shown("Warte auf Mitspieler (1/2)") }
        // Bob's hello is the second player, making the round 2 of 2, so the host side is expected
        // to send `sknch_start` without any further click.
        relay.fromBob("sknch_hello", """{"name":"Bob"}""")
        app.waitUntil("the start") { app.compose.waitForIdle(); relayed.any { it.getString("type") == "sknch_start" } }
        assertEquals(90, relay.await("sknch_start").getJSONObject("payload").getInt("countdown"))
    }

    @Test
    fun backgroundRoundIsDroppedWhenGoneAndOpensTheLobbyWhenFull() {
        app.awaitSignedIn()
        val vm = app.viewModel
        app.compose.waitForIdle()

        // A round the server no longer lists is forgotten.
        vm.sknChBgGame.value = MainViewModel.SknChBgGame("gone", playersJoined = 1, playersRequired = 2)
        // The test relies on the background round being checked against the server within this
        // 5,100 ms step of the test clock.
        app.compose.mainClock.advanceTimeBy(5_100)
        app.waitUntil("the dropped round") { app.compose.waitForIdle(); vm.sknChBgGame.value == null }
        // The lobby's list heading must not appear, so dropping the round must not have opened the
        // lobby.
        assertTrue(!shown("Offene Runden"))

        // A full round opens the lobby, which takes the round over into its waiting room.
        vm.sknChBgGame.value = MainViewModel.SknChBgGame("g1", playersJoined = 1, playersRequired = 2)
        app.compose.mainClock.advanceTimeBy(5_100)
        // Both conditions must hold together: the lobby is on screen and the view model's
        // background round was cleared when the lobby took it over.
        app.waitUntil("the lobby") { app.compose.waitForIdle(); shown("SketchNCheck") && vm.sknChBgGame.value == null }
        app.waitUntil("the waiting room") { shown("Warte auf Mitspieler (1/2)") }
    }
}
