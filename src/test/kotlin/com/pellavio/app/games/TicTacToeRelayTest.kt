/*
 * Plays Tic Tac Toe as X against Bob (u2). Bob's accept, moves and leaving are injected through
 * `GameRelay`, while the app's own messages are read back from `relayed`. `move` clicks a cell,
 * waits for exactly one new `ttt_move` and checks its payload, so each of the app's moves is
 * verified in order. The first test wins along the top row and checks the single reward claim and
 * the refreshed ranking. The second checks that a `game_end` from either side ends the round.
 */
package com.pellavio.app.games

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A contact is invited to Tic Tac Toe from the games hub and the round is played over the server's relay,
 * the test standing in for the second player; the winner's reward claim reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicTacToeRelayTest {
    @get:Rule
    val app = SignedInApp()

    private val relay = GameRelay(app)
    private val relayed = relay.relayed

    init {
        // An empty ranking lets the hub load, and the empty reward answer lets the claim POST
        // complete.
        app.answer("/api/games/ranking", """{"ranking":[]}""")
        app.answer("/api/games/rewards/ttt", "")
    }

    /**
     * Counting `ttt_move` messages before the click lets the wait detect exactly one new move.
     * Cell labels are 1-based and the payload is 0-based: "Feld 1-3" must send row 0, col 2,
     * symbol X.
     */
    private fun move(cell: String, expectedRow: Int, expectedCol: Int) {
        val before = relayed.count { it.getString("type") == "ttt_move" }
        app.compose.onNodeWithContentDescription(cell).performClick()
        app.waitUntil("my move on $cell") { relayed.count { it.getString("type") == "ttt_move" } == before + 1 }
        val payload = relayed.last { it.getString("type") == "ttt_move" }.getJSONObject("payload")
        assertEquals(listOf(expectedRow, expectedCol, "X"), listOf(payload.getInt("row"), payload.getInt("col"), payload.getString("symbol")))
    }

    private fun inviteBob() {
        // The partner is preset in the view model, so choosing Tic Tac Toe from "Neues Spiel"
        // sends the invite to u2.
        app.viewModel.setPreselectedGamePartner("u2", "Bob")
        app.compose.onNodeWithText("Neues Spiel").performClick()
        app.compose.onNodeWithText("Tic Tac Toe").performClick()
    }

    private fun openGamesWithContacts() {
        app.awaitSignedIn()
        app.waitUntil("the relay connection") { relay.connected }
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("Spiele").performClick()
        app.compose.onNodeWithText("Mit Kontakten spielen").performClick()
    }

    /**
     * True while the turn prompt is on screen. The second test uses it both to wait for its turn
     * and to confirm the round has ended.
     */
    private fun myTurn() = app.compose.onAllNodes(hasText("Du bist am Zug")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun invitedContactPlaysTicTacToeOverTheRelayAndTheWinIsRewarded() {
        openGamesWithContacts()
        inviteBob()

        // The invite must go to u2 with `game_type` `TIC_TAC_TOE`. Until Bob accepts, the app
        // shows that it is waiting for him.
        val invite = relay.await("game_invite")
        assertEquals("u2", invite.getString("receiver_id"))
        assertEquals("TIC_TAC_TOE", invite.getJSONObject("payload").getString("game_type"))
        app.compose.onNodeWithText("Warte auf Bob …").assertExists()

        relay.fromBob("game_accept", """{"from_name":"Bob"}""")
        app.waitUntil("my turn") { app.compose.onAllNodes(hasText("Du bist am Zug")).fetchSemanticsNodes().isNotEmpty() }
        move("Feld 1-1", 0, 0)
        // Bob's O moves at (1,0) and later (1,1) leave the top row free, so X completes it with
        // "Feld 1-3".
        relay.fromBob("ttt_move", """{"row":1,"col":0,"symbol":"O"}""")
        app.waitUntil("my turn again") { app.compose.onAllNodes(hasText("Du bist am Zug")).fetchSemanticsNodes().isNotEmpty() }
        move("Feld 1-2", 0, 1)
        relay.fromBob("ttt_move", """{"row":1,"col":1,"symbol":"O"}""")
        app.waitUntil("my third turn") { app.compose.onAllNodes(hasText("Du bist am Zug")).fetchSemanticsNodes().isNotEmpty() }
        move("Feld 1-3", 0, 2)

        // Three in a row: the partner learns the result, and the win is claimed once.
        assertEquals("X", relay.await("ttt_end").getJSONObject("payload").getString("winner"))
        // `single()` below fails unless exactly one reward claim was posted.
        app.waitUntil("the reward claim") { app.sent("POST /api/games/rewards/ttt").isNotEmpty() }
        val claim = JSONObject(app.sent("POST /api/games/rewards/ttt").single().body.readUtf8())
        // The claim must report a win against u2, naming Bob as the opponent.
        assertEquals(listOf("win", "u2", "Bob"), listOf(claim.getString("result"), claim.getString("opponent_id"), claim.getString("opponent_username")))

        // Back at the hub, the ranking shows the coins just won.
        app.answer("/api/games/ranking", """{"ranking":[{"username":"Anna","total_coins":35,"user_id":"u1","rank":1}]}""")
        // Going back to the hub should load the ranking again, now returning Anna with 35 coins.
        app.compose.onNodeWithText("Zur Spielübersicht").performClick()
        app.waitUntil("the new ranking") { app.compose.onAllNodes(hasText("35 Münzen")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPlayerWhoLeavesTheRoundEndsItForTheOther() {
        openGamesWithContacts()
        // Bob leaves during the round: Anna is back at the hub, not left waiting on his move.
        inviteBob()
        relay.fromBob("game_accept", """{"from_name":"Bob"}""")
        app.waitUntil("my turn") { myTurn() }
        // A `game_end` from Bob with no payload must end the round on this side.
        relay.fromBob("game_end")
        // Both must hold: the turn prompt is gone and the hub's "Neues Spiel" is back.
        app.waitUntil("the hub") { !myTurn() && app.compose.onAllNodes(hasText("Neues Spiel")).fetchSemanticsNodes().isNotEmpty() }

        // Anna leaves the next round: Bob learns that it is over.
        inviteBob()
        relay.fromBob("game_accept", """{"from_name":"Bob"}""")
        app.waitUntil("my turn again") { myTurn() }
        // Closing the game from this side must send a `game_end` addressed to Bob (u2).
        app.compose.onNodeWithContentDescription("Close").performClick()
        assertEquals("u2", relay.await("game_end").getString("receiver_id"))
    }
}
