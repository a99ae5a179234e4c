package com.pellavio.app.games

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.pellavio.app.testing.SignedInApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * JUMP and Run and Zeichnen & Raten against a contact over the server's relay, the test standing in
 * for the partner: each is started from the games hub, played on the test clock to the end of its
 * round, and the result is stored with the server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TwoPlayerGamesTest {
    @get:Rule
    val app = SignedInApp()

    private val relay = GameRelay(app)
    private val relayed = relay.relayed

    init {
        app.answer("/api/games/ranking", """{"ranking":[]}""")
        app.answer("/api/games/sessions", "")
    }

    private fun shown(text: String) = app.compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Opens the games with contacts once the relay is connected. */
    private fun openGamesWithContacts() {
        app.awaitContactList()
        app.waitUntil("the relay connection") { relay.connected }
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("Spiele").performClick()
        app.compose.onNodeWithText("Mit Kontakten spielen").performClick()
    }

    /** Invites Bob to [game] from the games hub; Bob accepts. With [manualClock] the clock moves only in [playUntil] from then on. */
    private fun inviteBob(game: String, manualClock: Boolean = false) {
        app.viewModel.setPreselectedGamePartner("u2", "Bob")
        openGamesWithContacts()
        app.compose.onNodeWithText("Neues Spiel").performClick()
        app.compose.onNodeWithText(game).performScrollTo().performClick()
        assertEquals("u2", relay.await("game_invite").getString("receiver_id"))
        if (manualClock) app.compose.mainClock.autoAdvance = false
        relay.fromBob("game_accept", """{"from_name":"Bob"}""")
    }

    /** Bob invites Anna to [gameType] at the games hub and she accepts; the clock moves only in [playUntil] from then on. */
    private fun acceptBobsInvitation(gameType: String) {
        openGamesWithContacts()
        relay.fromBob("game_invite", """{"from_name":"Bob","game_type":"$gameType"}""")
        app.waitUntil("Bob's invitation") { shown("Bob lädt dich zu einem Spiel ein") }
        app.compose.onNodeWithText("Annehmen").performClick()
        relay.await("game_accept")
        app.compose.mainClock.autoAdvance = false
    }

    /** The activity's own window (a hint may have left a second root behind). */
    private fun root(): SemanticsNodeInteraction {
        val largest = app.compose.onAllNodes(isRoot()).fetchSemanticsNodes().maxBy { it.size.width * it.size.height }
        return app.compose.onNode(SemanticsMatcher("the activity's root") { it.id == largest.id })
    }

    /** Moves the test clock [step] ms at a time until [over] (a game's frame loop never lets the UI fall idle). */
    private fun playUntil(what: String, step: Long = 1_000, over: () -> Boolean) = app.waitUntil(what) {
        app.compose.mainClock.advanceTimeBy(step)
        over()
    }

    private fun session(): JSONObject {
        app.waitUntil("the stored session") { app.sent("POST /api/games/sessions").isNotEmpty() }
        return JSONObject(app.sent("POST /api/games/sessions").single().body.readUtf8())
    }

    @Test
    fun jumpAndRunRoundEndsWhenMyRunnerFallsIntoAPit() {
        inviteBob("JUMP and Run")
        app.waitUntil("the character choice") { shown("Wähle deine Figur") }
        relay.fromBob("game_char_select", """{"character":"LUIGI_ALT"}""")
        relay.fromBob("game_ready")
        app.waitUntil("Bob ready") { shown("Bob: bereit") }
        app.compose.onNodeWithText("Rot").performClick()
        assertEquals("MARIO_ALT", relay.await("game_char_select").getJSONObject("payload").getString("character"))
        // Scrolled to while the clock still runs by itself: a scroll waits for frames.
        app.compose.onNodeWithText("Bereit").performScrollTo()
        app.compose.mainClock.autoAdvance = false
        try {
            app.compose.onNodeWithText("Bereit").performClick()
            relay.await("game_ready")
            playUntil("the countdown") { app.compose.onAllNodes(hasText("Münzen: 0")).fetchSemanticsNodes().isNotEmpty() }

            // Stick held to the right: the runner sets off, stops at the pipe, jumps it and runs on.
            root().performTouchInput {
                down(0, Offset(width * 0.2f, height * 0.95f))
                moveBy(0, Offset(80f, 0f))
            }
            playUntil("the runner at the pipe") {
                relayed.any { it.getString("type") == "game_state" && it.getJSONObject("payload").getDouble("x") > 480 }
            }
            root().performTouchInput { down(1, Offset(width * 0.9f, height * 0.95f)) }
            playUntil("the end of the round") { shown("Verloren") }
            root().performTouchInput { up(1); up(0) }
        } finally {
            app.compose.mainClock.autoAdvance = true
        }

        // Past the pipe before the pit.
        assertTrue(relayed.any { it.getString("type") == "game_state" && it.getJSONObject("payload").getDouble("x") > 600 })
        relay.await("game_end")
        val s = session()
        assertEquals(listOf("jump_run", "lose", "u2"), listOf(s.getString("game_type"), s.getString("result"), s.getString("opponent_id")))
    }

    @Test
    fun drawAndGuessScoresTheRightGuessAndTheHostEndsTheRound() {
        // The round clock runs only when the test moves it, so the two minutes do not pass while waiting.
        inviteBob("Zeichnen & Raten", manualClock = true)
        playUntil("the word choice", step = 100) { shown("Wähle einen Begriff zum Zeichnen") }
        val word = WORDS.first { app.compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText(word).performClick()
        relay.await("activity_word_chosen")

        // A stroke across the sketch area goes to the guesser, in coordinates relative to the area.
        playUntil("the drawing view", step = 100) { shown("Zeichne: $word") }
        val label = app.compose.onNodeWithText("Zeichne: $word").fetchSemanticsNode().boundsInRoot
        root().performTouchInput { swipe(Offset(width * 0.3f, label.bottom + 60f), Offset(width * 0.7f, label.bottom + 160f), 300) }
        playUntil("the stroke", step = 100) { relayed.any { it.getString("type") == "activity_draw_stroke" } }
        val points = relay.await("activity_draw_stroke").getJSONObject("payload").getJSONArray("points")
        assertTrue(points.length() >= 4 && (0 until points.length()).all { points.getDouble(it) in 0.0..1.0 })

        relay.fromBob("activity_guess", """{"text":"Falsch"}""")
        relay.fromBob("activity_guess", """{"text":" ${word.uppercase()} "}""")
        playUntil("the right guess", step = 100) { relayed.any { it.getString("type") == "activity_correct" } }
        val correct = relay.await("activity_correct").getJSONObject("payload")
        assertEquals(listOf(word, 10), listOf(correct.getString("word"), correct.getInt("coins")))
        assertEquals(1, relayed.count { it.getString("type") == "activity_correct" })
        // Now the roles change: Bob draws and this side guesses.
        playUntil("the guesser's view", step = 100) { shown("Der Zeichner wählt einen Begriff") }

        playUntil("the end of the round", step = 10_000) { shown("Zeit abgelaufen!") }
        relay.await("activity_end")
        assertTrue(shown("Gemeinsam erspielt: 10 Münzen"))
        val s = session()
        assertEquals(listOf("activity", "win", 10), listOf(s.getString("game_type"), s.getString("result"), s.getInt("coins")))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun drawAndGuessGuesserSendsEachGuessAndScoresWithTheRightOne() {
        acceptBobsInvitation("ACTIVITY")
        relay.fromBob("activity_word_chosen")
        playUntil("the guesser's view", step = 100) { shown("Was wird gezeichnet?") }

        // A wrong guess goes to Bob, who draws on; the field is empty for the next one.
        app.compose.onNode(hasSetTextAction()).performTextInput("Xylophon")
        app.compose.onNodeWithText("Raten").performClick()
        playUntil("the guess sent", step = 100) { relayed.any { it.getString("type") == "activity_guess" } }
        assertEquals("Xylophon", relay.await("activity_guess").getJSONObject("payload").getString("text"))
        playUntil("the field cleared", step = 100) { !shown("Xylophon") && shown("Was wird gezeichnet?") }

        relay.fromBob("activity_correct", """{"word":"Hund","coins":10}""")
        playUntil("the scored guess", step = 100) { shown("Richtig! Es war „Hund“") && shown("10 Münzen") }
    }

    @Test
    fun tiltNDropRoundRunsOnTheHostUntilTheTimerAndIsStored() {
        inviteBob("Neon Tilt 'n' Drop", manualClock = true)
        playUntil("the game screen", step = 100) { relayed.any { it.getString("type") == "tnd_player_practicing" } }
        // Calibrated: the own tilt goes to Bob.
        playUntil("the calibration") { relayed.any { it.getString("type") == "tnd_angle" } }
        app.compose.onNodeWithText("Bereit").performClick()
        assertEquals("Anna", relay.await("tnd_player_ready").getJSONObject("payload").getString("name"))
        relay.fromBob("tnd_player_ready", """{"name":"Bob"}""")
        playUntil("the start", step = 100) { relayed.any { it.getString("type") == "tnd_start_game" } }
        val layout = relay.await("tnd_start_game").getJSONObject("payload").getInt("layout")
        assertTrue(layout in 0..1)

        // The host runs the ball and streams it to Bob until the three minutes are over.
        playUntil("the end of the round", step = 10_000) { shown("Spiel beendet!") }
        assertTrue(relayed.count { it.getString("type") == "tnd_ball" } > 100)
        playUntil("the final score", step = 100) { relayed.any { it.getString("type") == "tnd_final_score" } }
        val myScore = relay.await("tnd_final_score").getJSONObject("payload").getInt("score")
        relay.await("game_end")
        relay.fromBob("tnd_final_score", """{"score":37}""")
        playUntil("Bob's score") { shown("🪙 740 Münzen") }
        val s = session()
        assertEquals(listOf("tnd", myScore * 20, 180), listOf(s.getString("game_type"), s.getInt("coins"), s.getInt("duration_seconds")))
    }

    @Test
    fun tiltNDropGuestWhoIsReadyFirstTellsTheHost() {
        acceptBobsInvitation("TILT_N_DROP")
        playUntil("the calibration") { relayed.any { it.getString("type") == "tnd_angle" } }
        // Bob is not ready yet; he learns that Anna is, so his own ready can start the round.
        app.compose.onNodeWithText("Bereit").performClick()
        assertEquals("Anna", relay.await("tnd_player_ready").getJSONObject("payload").getString("name"))
    }

    private companion object {
        val WORDS = listOf(
            "Haus", "Baum", "Sonne", "Katze", "Hund", "Auto", "Fahrrad", "Blume", "Fisch", "Schiff",
            "Brille", "Schlüssel", "Regenschirm", "Mond", "Apfel", "Banane", "Gitarre", "Uhr", "Schneemann",
            "Flugzeug", "Zug", "Herz", "Stern", "Pizza", "Rakete", "Vogel", "Berg", "Tasse", "Kerze", "Krone"
        )
    }
}
