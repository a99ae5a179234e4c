/*
 * Robolectric UI tests of the Sparks feed and the screens it leads to. Each test first answers the
 * server paths it needs. openFeed then answers the feed, dismisses the start hint and opens the
 * feed through a pending deep link. Checks look at the requests the app sent, at the screen and at
 * view model state.
 */
package com.pellavio.app.sparks

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Sparks feed (opened as its notification does) and the screens it leads to. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall screen: the feed's action column (down to the sound disc) lies below the default 470 dp
// and clear of the "+" button.
@Config(qualifiers = "w400dp-h1000dp")
class SparksJobsTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits as [SignedInApp.waitUntil], advancing the compose clock a frame at a time so effects and screen coroutines run. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    /** The start's one-time background-connection hint (no Play services here) covers the screen; it goes first. */
    private fun dismissStartHint() {
        waitUntil("the start hint") { app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Später").performClick()
    }

    /**
     * Only the id, creator id and title vary: every Spark has the creator name Carla, the sound
     * Sommerwind and three likes, and the checks rely on these.
     */
    private fun spark(id: String, creator: String, title: String) =
        """{"id":"$id","creator_id":"$creator","media_type":"image_spark","spark_image_urls":["/media/$id.jpg"],"title":"$title","creator_name":"Carla","music_title":"Sommerwind","likes_count":3}"""

    /**
     * Matches the text anywhere within a node's text.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun showsCd(cd: String) = app.compose.onAllNodesWithContentDescription(cd).fetchSemanticsNodes().isNotEmpty()

    private fun openFeed(vararg sparks: String) {
        // joinToString wraps the Sparks in brackets, so two give "[a,b]" and none gives "[]".
        app.answer("/api/vip/feed", sparks.joinToString(",", "[", "]"))
        app.answer("/api/sparks/liked", "[]")
        app.awaitSignedIn()
        dismissStartHint()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("", "spark_view") }
        // Every caller must include a Spark titled "Abendrot am See", because this wait looks for
        // that title.
        waitUntil("the feed") { shows("Abendrot am See") }
    }

    @Test
    fun feedShowsSparksWhichAreLikedAndSaved() {
        app.answer("/api/sparks/sp1/save", """{"saved":true}""")
        app.answer("/api/creator/content/sp1/like", "")
        openFeed(spark("sp1", "c9", "Abendrot am See"))
        // The feed request must ask for type=spark in its query.
        assertEquals("spark", app.sent("GET /api/vip/feed").first().requestUrl!!.queryParameter("type"))
        assertTrue(shows("@Carla") && shows("♪ Sommerwind"))
        // Without a Cast device (no Play services here) the TV button is not offered.
        assertFalse(showsCd("Im TV ansehen"))

        app.compose.onNodeWithContentDescription("Speichern").performClick()
        // The first tap saves: vipFeed then holds the one Spark with saved set, and the button's
        // description turns to "Gespeichert".
        waitUntil("the saved spark") { app.viewModel.vipFeed.value.single().saved }
        app.compose.onNodeWithContentDescription("Gespeichert").performClick()
        // The second tap goes to the same save path, so two POSTs there show the toggle was sent
        // again.
        waitUntil("the second save request") { app.sent("POST /api/sparks/sp1/save").size == 2 }

        // onFirst takes the first node when more than one carries this description.
        app.compose.onAllNodesWithContentDescription("Gefällt mir").onFirst().performClick()
        waitUntil("the like") { app.sent("POST /api/creator/content/sp1/like").isNotEmpty() }
        // likes_count 3 plus this like gives 4.
        waitUntil("the like counted") { shows("4") }
        // The like is also counted as the spark's interaction, without a watch time.
        waitUntil("the LIKE interaction") { app.sent("POST /api/sparks/sp1/interactions").any { it.body.clone().readUtf8().contains("\"interaction_type\":\"LIKE\"") } }
    }

    @Test
    fun sparkLeftByBackCountsItsView() {
        // The replace puts a media_url in front of the title field, so this Spark also has a media
        // URL.
        openFeed(spark("sp1", "c9", "Abendrot am See").replace("\"title\"", "\"media_url\":\"/media/sp1.jpg\",\"title\""))
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Bodies are read from a clone because reading an okio Buffer consumes it; the wait's
        // repeated checks then still find the text.
        waitUntil("the view") { app.sent("POST /api/sparks/sp1/interactions").any { it.body.clone().readUtf8().contains("\"interaction_type\":\"VIEW\"") } }
    }

    @Test
    fun commentIsPostedAndACommentLiked() {
        val bernd = """{"id":"k1","spark_id":"sp1","user_id":"u2","user_name":"Bernd","text":"Schön!","likes_count":0}"""
        val mine = """{"id":"k3","spark_id":"sp1","user_id":"u1","user_name":"Anna","text":"Toll gemacht"}"""
        val clara = """{"id":"k2","spark_id":"sp1","user_id":"u3","user_name":"Clara","text":"Wow"}"""
        // The answer depends on the request: the POST gets the new comment back, a GET before any
        // POST gets Bernd's comment alone, and a GET after it gets all three in the order k1, k2,
        // k3.
        app.answer("/api/sparks/sp1/comments") { req ->
            // After the post the server's list also holds what others wrote meanwhile.
            MockResponse().setBody(
                when {
                    req.method == "POST" -> mine
                    app.sent("POST /api/sparks/sp1/comments").isEmpty() -> "[$bernd]"
                    else -> "[$bernd,$clara,$mine]"
                }
            )
        }
        app.answer("/api/sparks/comments/k1/like", """{"liked":true,"likes_count":1}""")
        openFeed(spark("sp1", "c9", "Abendrot am See"))
        app.compose.onNodeWithContentDescription("Kommentieren").performClick()
        waitUntil("the comments") { shows("Schön!") }

        app.compose.onNode(hasSetTextAction()).performTextInput("Toll gemacht")
        app.compose.onNodeWithContentDescription("Senden").performClick()
        waitUntil("the posted comment") { app.sent("POST /api/sparks/sp1/comments").isNotEmpty() }
        // The body must carry the typed text as its "text" field.
        assertTrue(app.sent("POST /api/sparks/sp1/comments").single().body.readUtf8().contains("\"text\":\"Toll gemacht\""))
        // The post reloads the list; a like given before that reload lands would be overwritten by it.
        waitUntil("the reloaded comments") { shows("Wow") }

        // The like is called on the view model directly, on the UI thread.
        app.compose.runOnUiThread { app.viewModel.likeSparkComment("k1") }
        // The answer's liked flag and likes_count of 1 must reach comment k1.
        waitUntil("the liked comment") { app.viewModel.sparkComments.value.any { it.id == "k1" && it.liked && it.likesCount == 1 } }
        // The list keeps the order of the reloaded server list, and the like leaves that order
        // unchanged.
        assertEquals(listOf("k1", "k2", "k3"), app.viewModel.sparkComments.value.map { it.id })
    }

    @Test
    fun soundScreenListsSparksWithTheSameSound() {
        // The by-sound answer holds two Sparks, so the screen reads "2 Sparks".
        app.answer("/api/sparks/sp1/by-sound", "[${spark("sp1", "c9", "Abendrot am See")},${spark("sp2", "c7", "Morgentau")}]")
        openFeed(spark("sp1", "c9", "Abendrot am See"))
        app.compose.onNodeWithContentDescription("Originalton").performClick()
        waitUntil("the sound screen") { shows("2 Sparks") && shows("Sound verwenden") }
        app.compose.onNodeWithText("Sound verwenden").performClick()
        // "Sound verwenden" keeps the sound for the editor, tagged with the Spark it came from.
        waitUntil("the sound kept for the editor") { app.viewModel.pendingSoundData.value?.soundOriginSparkId == "sp1" }
    }

    @Test
    fun ownSparkProfileLeadsToTheStatistics() {
        app.answer("/api/creators/u1/content", "[${spark("sp1", "u1", "Abendrot am See")}]")
        app.answer("/api/creator/sparks", "[${spark("sp1", "u1", "Abendrot am See")}]")
        // The statistics answer has 42 views, which the statistics screen must show next to the
        // Spark's title.
        app.answer("/api/sparks/stats", """{"total_sparks":1,"total_views":42,"total_likes":7,"total_comments":2,"avg_watch_seconds":3.5}""")
        openFeed(spark("sp1", "u1", "Abendrot am See"))
        app.compose.onNodeWithContentDescription("Profil des Erstellers").performClick()
        waitUntil("my spark profile") { showsCd("Spark-Statistiken") }
        waitUntil("my sparks") { app.sent("GET /api/creators/u1/content").isNotEmpty() }
        app.compose.onNodeWithContentDescription("Spark-Statistiken").performClick()
        waitUntil("the statistics") { shows("42") && shows("Abendrot am See") }
    }

    @Test
    // 320 dp wide: at 340-599 dp, Robolectric measures a dialog that holds a text field again on every frame.
    @Config(qualifiers = "w320dp-h1000dp")
    fun ownSparkIsEditedFromTheProfile() {
        app.answer("/api/creators/u1/content", "[${spark("sp1", "u1", "Abendrot am See")}]")
        // The empty answer serves the edit's PATCH.
        app.answer("/api/sparks/sp1", "")
        openFeed(spark("sp1", "u1", "Abendrot am See"))
        app.compose.onNodeWithContentDescription("Profil des Erstellers").performClick()
        waitUntil("my sparks") { showsCd("Abendrot am See") }
        // A long press on the Spark's tile, found by its content description, opens its menu.
        app.compose.onNodeWithContentDescription("Abendrot am See").performTouchInput { longClick() }
        waitUntil("the menu") { shows("Bearbeiten") }
        app.compose.onNodeWithText("Bearbeiten").performClick()
        val titleField = app.compose.onNode(hasSetTextAction() and hasText("Titel", substring = true))
        // Clearing the field first makes the new title replace the old one instead of being added
        // to it.
        titleField.performTextClearance()
        titleField.performTextInput("Abendrot am Meer")
        app.compose.onNode(hasSetTextAction() and hasText("Beschreibung", substring = true)).performTextInput("Ein warmer Abend")
        app.compose.onNodeWithText("Speichern").performClick()
        waitUntil("the edit") { app.sent("PATCH /api/sparks/sp1").isNotEmpty() }
        val body = org.json.JSONObject(app.sent("PATCH /api/sparks/sp1").single().body.readUtf8())
        // Title and description are compared as one pair, so a failure shows both.
        assertEquals("Abendrot am Meer" to "Ein warmer Abend", body.getString("title") to body.getString("description"))
        // The dialog closes and the profile loads the sparks again.
        waitUntil("the sparks loaded again") { !shows("Speichern") && app.sent("GET /api/creators/u1/content").size >= 2 }
    }

    @Test
    fun pictureSparkIsCreatedInTheEditorAndUploaded() {
        app.answer("/api/sparks/images", spark("sp9", "u1", "Zwei Bilder"))
        openFeed(spark("sp1", "c9", "Abendrot am See"))
        val pictures = listOf("a", "b").map { name ->
            android.net.Uri.fromFile(java.io.File(app.context.cacheDir, "$name.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        }
        app.compose.onNodeWithContentDescription(app.context.getString(com.pellavio.app.R.string.sparks_feed_create)).performClick()
        // Two pictures from the system's picker become one picture Spark.
        val activity = org.robolectric.Shadows.shadowOf(app.compose.activity)
        val pick = activity.nextStartedActivityForResult
        val result = android.content.Intent().apply {
            clipData = android.content.ClipData.newRawUri(null, pictures[0]).apply { addItem(android.content.ClipData.Item(pictures[1])) }
        }
        activity.receiveResult(pick.intent, android.app.Activity.RESULT_OK, result)
        waitUntil("the editor") { shows("Generate Spark") }
        app.compose.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("Titel")).performTextInput("Zwei Bilder")
        // The feed is answered again before the upload, so the reload after it returns sp9 first.
        app.answer("/api/vip/feed", "[${spark("sp9", "u1", "Zwei Bilder")},${spark("sp1", "c9", "Abendrot am See")}]")
        app.compose.onNodeWithText("Generate Spark →").performScrollTo().performClick()
        waitUntil("the upload") { app.sent("POST /api/sparks/images").isNotEmpty() }
        val body = app.sent("POST /api/sparks/images").single().body.readUtf8()
        // The regex counts file parts named files whose filenames begin with img_000 or img_001,
        // and there must be two.
        assertEquals(2, Regex("name=\"files\"; filename=\"img_00[01]").findAll(body).count())
        assertTrue(body.contains("name=\"title\"") && body.contains("Zwei Bilder"))
        // Back on the feed, which is loaded again with the new Spark.
        waitUntil("the new spark in the feed") { app.sent("GET /api/vip/feed").size >= 2 && app.viewModel.vipFeed.value.firstOrNull()?.id == "sp9" }
    }
}
