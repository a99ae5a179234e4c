/*
 * Drives the app's music screens under Robolectric as one signed-in admin whose server answers are
 * set per path before each test. Each test registers its answers and reaches a screen by visible
 * texts and content descriptions. It then waits on a condition while the compose clock advances
 * frame by frame, and checks the requests the app sent and the view model's state. The tests cover
 * three paths. The personal library marks a favourite and plays a track from its catalogue
 * details. A NocTurn access request arrives by deep link and is answered, approved and revoked.
 * The admin catalogue, behind the panel password, has a track edited and then deleted.
 */
package com.pellavio.app.music

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** My music (from the app settings), the catalogue details, the admin's catalogue and NocTurn's access. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MusicJobsTest {
    /**
     * One user for all three tests: the /me answer flags Anna as phone-verified and as admin.
     */
    @get:Rule
    val app = SignedInApp(meJson = """{"user_id":"u1","name":"Anna","is_phone_verified":true,"is_admin":true}""")

    /** Waits as [SignedInApp.waitUntil], advancing the compose clock a frame at a time so effects and screen coroutines run. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    /** The start's one-time background-connection hint (no Play services here) covers the screen; it goes first. */
    private fun dismissStartHint() {
        // The hint must exist before the click: onNodeWithText fails at once when no node matches,
        // so clicking without this wait would fail whenever the hint comes up a frame late.
        waitUntil("the start hint") { app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Später").performClick()
    }

    /**
     * The same path appears in the library entry, the catalogue answer and the playback check, so
     * the assertions compare one string throughout.
     */
    private val song = "/media/music/nachtflug.mp3"
    /**
     * One library entry as JSON; only favorit varies, so the list answer uses false and the
     * favourite PUT answers with the same entry set to true.
     */
    private fun entry(fav: Boolean) =
        """{"id":"e1","music_url":"$song","music_title":"Nachtflug","artist":"Die Wellen","favorit":$fav,"created_at":"2026-01-01T10:00:00"}"""

    /**
     * Substring match: "2024" is found inside a longer line such as a details row, and any node
     * containing the text counts.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * The order matters: signed in first, then the contact list with its menu button, then the
     * start hint removed because it covers the screen, and only then the menu click.
     */
    private fun openMenu() {
        app.awaitSignedIn()
        waitUntil("the contact list") { app.compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        dismissStartHint()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.waitForIdle()
    }

    @Test
    fun myMusicMarksAFavouriteAndPlaysItsDetails() {
        // The library holds one entry, so "Favorit" and "Nachtflug" each match a single node
        // below; onNode calls fail when more than one node matches.
        app.answer("/api/music/user", "[${entry(false)}]")
        app.answer("/api/music/playlists", "[]")
        app.answer("/api/music/user/e1/favorite", entry(true))
        app.answer("/api/music/by-url", """{"id":"m1","url":"$song","song_title":"Nachtflug","artist":"Die Wellen","year":"2024","duration":200}""")
        openMenu()
        app.compose.onNodeWithText(app.context.getString(R.string.app_settings_title)).performClick()
        // The settings list can be longer than the screen, so the entry is scrolled into view
        // before the click.
        app.compose.onNodeWithText("Meine Musik").performScrollTo().performClick()
        waitUntil("my library") { shows("Nachtflug") }

        app.compose.onNodeWithContentDescription("Favorit").performClick()
        // Waits on the view model's map keyed by the track URL rather than on the icon, so the
        // check holds only once the server's answer has been applied.
        waitUntil("the favourite") { app.viewModel.userMusicByUrl.value[song]?.favorit == true }
        // single() also asserts that exactly one favourite PUT was sent.
        assertTrue(app.sent("PUT /api/music/user/e1/favorite").single().body.readUtf8().contains("\"favorit\":true"))
        app.compose.onNodeWithText("Favoriten").performClick()
        waitUntil("the favourites tab") { shows("Die Wellen") }

        // A tap opens the catalogue details of the track; play starts it in the app's player.
        app.compose.onNodeWithText("Nachtflug").performClick()
        // Either the year on screen or the by-url request having gone out ends the wait; the next
        // line then checks that the request named the track's path in its url parameter.
        waitUntil("the details") { shows("2024") || app.sent("GET /api/music/by-url").isNotEmpty() }
        assertEquals(song, app.sent("GET /api/music/by-url").single().requestUrl!!.queryParameter("url"))
        app.compose.onNodeWithContentDescription("Abspielen").performClick()
        // Playback is checked through the view model's current URL, which has to equal the tapped
        // track's path.
        waitUntil("the track playing") { app.viewModel.currentMusicUrl.value == song }
    }

    @Test
    fun nocturnGetsAccessAndLosesItAgain() {
        // The pending request carries the app and device names that the prompt text is matched
        // against further down.
        app.answer("/api/music/nocturn/requests/r1", """{"request_id":"r1","app_name":"NocTurn","device_name":"Pixel 8","status":"pending"}""")
        // r2 is already approved, so its dialog is expected to show the answered state with only a
        // close button.
        app.answer("/api/music/nocturn/requests/r2", """{"request_id":"r2","status":"approved"}""")
        app.answer("/api/music/nocturn/requests/r1/approve", "")
        // The grant list holds one approved and one revoked grant; the wait after approval passes
        // only if the view model keeps g1 alone.
        app.answer("/api/music/nocturn/grants", """[{"id":"g1","app_name":"NocTurn","status":"approved"},{"id":"g0","status":"revoked"}]""")
        app.answer("/api/music/nocturn/grants/g1", "")
        app.awaitSignedIn()
        dismissStartHint()
        // A request that was already answered offers nothing to approve.
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("r2", "nocturn_media_grant") }
        waitUntil("the answered request") { shows("bereits freigegeben") }
        // The answered request's dialog is closed before the next deep link, so the r1 prompt is
        // the one found afterwards.
        app.compose.onNodeWithText("Schließen").performClick()

        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("r1", "nocturn_media_grant") }
        // The match includes the typographic quotes around the device name, so the text must be
        // entered with those exact characters.
        waitUntil("the request") { shows("NocTurn auf „Pixel 8“ möchte") }
        app.compose.onNodeWithText("Erlauben").performClick()
        waitUntil("the grant") { app.viewModel.nocturnMediaGrants.value.map { it.grantId } == listOf("g1") }
        // Exactly one approve POST: a second tap or retry would fail this check.
        assertEquals(1, app.sent("POST /api/music/nocturn/requests/r1/approve").size)

        // Revoking goes through the view model directly; the DELETE answer for g1 is an empty
        // body.
        app.compose.runOnUiThread { app.viewModel.removeNocturnMediaGrant("g1") }
        waitUntil("the revoke") { app.viewModel.nocturnMediaGrants.value.isEmpty() }
        assertEquals(1, app.sent("DELETE /api/music/nocturn/grants/g1").size)
    }

    @Test
    fun catalogueTrackIsEditedOnceItsDetailsHaveLoadedAndThenDeleted() {
        app.answer("/api/admin/panel-password/verify", "")
        // The catalogue answer is computed per request: before any DELETE of t1 it lists the
        // track, afterwards an empty list. The reload after deleting therefore shows the
        // empty-catalogue text.
        app.answer("/api/music/library") { MockResponse().setBody(
            if (app.sent("DELETE /api/music/tracks/t1").isEmpty()) """[{"id":"t1","title":"Nachtflug","artist":"Die Wellen","audio_url":"$song"}]""" else "[]"
        ) }
        // The details answer adds year and producer, which the library list lacks, so seeing
        // "2024" and "Kai" in the editor proves the details were applied.
        app.answer("/api/music/by-url", """{"id":"t1","url":"$song","song_title":"Nachtflug","artist":"Die Wellen","year":"2024","producer":"Kai","duration":200}""")
        app.answer("/api/music/tracks/t1", """{"id":"t1","url":"$song","song_title":"Nachtflug (Remix)","artist":"Die Wellen"}""")
        openMenu()
        app.compose.onNodeWithText("Backend-Einstellungen").performScrollTo().performClick()
        // The only text field at this point is the password field, so any node with a set-text
        // action is it.
        waitUntil("the password dialog") { app.compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasSetTextAction()).performTextInput("geheim")
        app.compose.onNodeWithText("Entsperren").performClick()
        waitUntil("the backend") { app.compose.onAllNodesWithContentDescription("Musikbibliothek").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Musikbibliothek").performClick()
        waitUntil("the catalogue") { shows("Nachtflug") }

        app.compose.onNodeWithContentDescription("Bearbeiten").performClick()
        // The editor fills its fields from the catalogue; an edit made before that would be overwritten.
        waitUntil("the track's details") { shows("2024") && shows("Kai") }
        // Only the title field holds exactly "Nachtflug" at this point, so this matcher picks it
        // out among the editor's fields.
        app.compose.onNode(hasSetTextAction() and hasText("Nachtflug")).performTextReplacement("Nachtflug (Remix)")
        app.compose.onNodeWithText("Speichern").performScrollTo().performClick()
        waitUntil("the update") { app.sent("PATCH /api/music/tracks/t1").isNotEmpty() }
        val body = app.sent("PATCH /api/music/tracks/t1").single().body.readUtf8()
        // The PATCH body must carry the new title together with the year and producer from the
        // loaded details; the body is passed as the message so a failure shows it.
        assertTrue(body, body.contains("\"song_title\":\"Nachtflug (Remix)\"") && body.contains("\"year\":\"2024\"") && body.contains("\"producer\":\"Kai\""))

        // The "Löschen" icon shows again only once the editor has closed and the catalogue is
        // back.
        waitUntil("the catalogue again") { app.compose.onAllNodesWithContentDescription("Löschen").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Löschen").performClick()
        waitUntil("the confirmation") { shows("Titel löschen?") }
        // This is the dialog's button, matched by its text; the icon clicked before is matched by
        // its content description.
        app.compose.onNodeWithText("Löschen").performClick()
        // Both the DELETE and the empty-catalogue text are required: the text shows only after the
        // reload that follows the DELETE.
        waitUntil("the track gone") { app.sent("DELETE /api/music/tracks/t1").isNotEmpty() && shows("Keine Titel gefunden") }
    }
}
