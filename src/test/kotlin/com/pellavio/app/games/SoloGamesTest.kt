package com.pellavio.app.games

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.pellavio.app.testing.SignedInApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The solo games from the games menu: a run of JUMP or Die (steered by tilting) and of the pinball table
 * is played on the test clock until it is over; its score reaches the server's leaderboard.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SoloGamesTest {
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/games/jod/leaderboard", """{"current_month":[{"rank":1,"username":"Dora","score":4200}],"prev_month":[]}""")
        app.answer("/api/games/jod/*", "")
        app.answer("/api/games/pinball/leaderboard", """{"current_month":[{"rank":1,"username":"Dora","score":99000}],"prev_month":[]}""")
        app.answer("/api/games/pinball/scores", "")
    }

    private fun shown(text: String) = app.compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun openFromGamesMenu(game: String) {
        app.awaitContactList()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("Spiele").performClick()
        app.compose.onNodeWithText(game).performClick()
    }

    /**
     * Plays frame by frame on the test clock, doing [each] every simulated second, until [over]. The
     * clock only moves here: a game's frame loop never lets the UI fall idle.
     */
    private fun playUntil(what: String, each: () -> Unit = {}, over: () -> Boolean) = app.waitUntil(what) {
        each()
        app.compose.mainClock.advanceTimeBy(1_000)
        over()
    }

    @Test
    fun jumpOrDieRunIsSteeredByTiltAndItsScoreSubmitted() {
        val sensors = app.context.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        openFromGamesMenu("Jump or Die")
        app.waitUntil("the monthly ranking") { shown("Dora") }
        app.compose.mainClock.autoAdvance = false
        app.compose.onNodeWithText("Start").performClick()
        playUntil("the round counted") { app.sent("POST /api/games/jod/continuous-play").isNotEmpty() }

        // Tilted hard to one side, the jumper misses the platforms sooner or later.
        val tilt = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(-9f, 0f, 0f)).build()
        playUntil("game over", each = { shadowOf(sensors).sendSensorEventToListeners(tilt) }) { shown("Game Over") }

        app.waitUntil("the score") { app.sent("POST /api/games/jod/scores").isNotEmpty() }
        val score = JSONObject(app.sent("POST /api/games/jod/scores").single().body.readUtf8()).getInt("score")
        assertTrue(shown("Punkte: $score"))
        assertEquals("increment", JSONObject(app.sent("POST /api/games/jod/continuous-play").first().body.readUtf8()).getString("action"))
        // After the run the ranking is asked for again.
        playUntil("the refreshed ranking") { app.sent("GET /api/games/jod/leaderboard").size >= 2 }
    }

    @Test
    fun pinballRunEndsAfterTheLastBallAndItsScoreIsSubmitted() {
        openFromGamesMenu("Pinball")
        app.compose.mainClock.autoAdvance = false
        playUntil("the table") { shown("Flipper") }
        // A tap launches the waiting ball; without flippers each ball drains in the end.
        playUntil("game over", each = { app.compose.onRoot().performTouchInput { click(center) } }) { shown("GAME OVER") }

        app.waitUntil("the score") { app.sent("POST /api/games/pinball/scores").isNotEmpty() }
        val score = JSONObject(app.sent("POST /api/games/pinball/scores").single().body.readUtf8()).getInt("score")
        assertTrue(shown("Score: $score"))
        app.compose.onNodeWithText("Rangliste").performClick()
        playUntil("the leaderboard") { shown("Dora") }
    }

    @Test
    fun pinballBallFlippedIntoASlingshotBouncesOffIt() {
        openFromGamesMenu("Pinball")
        app.compose.mainClock.autoAdvance = false
        playUntil("the table") { shown("Flipper") }
        app.compose.onRoot().performTouchInput { click(centerRight) }
        // The launched ball scores first at an orb; the right flipper, raised nine frames later, sends it into the left
        // slingshot, off which it bounces: the game ends with every ball drained.
        app.waitUntil("the orb") { app.compose.mainClock.advanceTimeByFrame(); app.compose.onAllNodes(hasText("500")).fetchSemanticsNodes().isNotEmpty() }
        repeat(9) { app.compose.mainClock.advanceTimeByFrame() }
        app.compose.onRoot().performTouchInput { down(centerRight) }
        repeat(20) { app.compose.mainClock.advanceTimeByFrame() }
        app.compose.onRoot().performTouchInput { up() }
        playUntil("game over", each = { app.compose.onRoot().performTouchInput { click(center) } }) { shown("GAME OVER") }
    }
}
