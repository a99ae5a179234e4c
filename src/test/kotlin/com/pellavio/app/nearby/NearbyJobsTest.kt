/*
 * Exercises the nearby features for a signed-in, age-verified user who holds 400 Styx, against
 * answers set per path. The init block gives every screen load a default answer for the own
 * profile, one nearby profile, likes, matches, visitors and own questions. Tests add or replace
 * answers before acting: some click through the UI after openNearby, others call the view model's
 * functions directly. Each test then checks the recorded requests, the status message, the stored
 * preferences or the Styx balance. The Styx tests make answers depend on a flag or on earlier
 * requests, so one path can refuse a payment first and accept it later.
 */
package com.pellavio.app.nearby

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.restoreNearbyProfileWithCoins
import com.pellavio.app.ui.runSubscribeToNearbyVisitors
import com.pellavio.app.ui.sendNearbyMessage
import com.pellavio.app.ui.updateDatingProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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
import timber.log.Timber
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Nearby jobs of an age-verified user: browse, like and match, a profile's questions, Styx unlocks, own profile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen: a profile card's picture alone is 480dp high.
@Config(qualifiers = "w411dp-h891dp")
class NearbyJobsTest {
    /**
     * age_verified and a balance of 400 Styx are what the Styx tests compare against after refused
     * payments.
     */
    @get:Rule
    val app = SignedInApp("""{"user_id":"u1","name":"Anna","is_phone_verified":true,"age_verified":true,"styx":400}""")

    /**
     * Runs for each test's fresh instance before its body, so the test's own answers are
     * registered after these; the match chat and Styx tests register a path again with another
     * answer.
     */
    init {
        app.answer("/api/nearby/profile", """{"user_id":"u1","username":"anna_n","age":30,"gender":"f","lat":52.52,"lng":13.4}""")
        // The one profile around, Mila (p1), whose name openNearby waits for and whom the like and
        // profile tests target.
        app.answer("/api/nearby/users", """[{"user_id":"p1","username":"Mila","age":27,"gender":"f","distance_km":1.5}]""")
        app.answer("/api/nearby/likes/incoming", "[]")
        app.answer("/api/nearby/matches", "[]")
        app.answer("/api/nearby/visitors", "[]")
        app.answer("/api/nearby/questions/mine", "[]")
    }

    private fun openNearby() {
        app.awaitSignedIn()
        app.waitUntil("the bottom bar") { app.compose.onAllNodesWithText("Nearby").fetchSemanticsNodes().isNotEmpty() }
        // The hint is clicked only if it is already showing, unlike a wait for it; if it appears
        // later, it stays up.
        if (app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty()) app.compose.onNodeWithText("Später").performClick()
        // "Nearby" can match more than one node, so the first one is clicked.
        app.compose.onAllNodesWithText("Nearby").onFirst().performClick()
        // Substring, since a card can show the name together with other text such as the age.
        app.waitUntil("the profiles around") { app.compose.onAllNodesWithText("Mila", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun browsingUsesTheStoredFiltersAndALikeThatMatchesReloadsTheMatches() {
        app.answer("/api/nearby/likes", """{"status":"matched"}""")
        openNearby()
        // The first users request is checked for the signed-in user's id and a radius taken from
        // the stored filters.
        val query = app.sent("GET /api/nearby/users").first().requestUrl!!
        assertEquals("u1", query.queryParameter("user_id"))
        // The radius must parse as a number above zero; a missing parameter fails on the !!.
        assertTrue(query.queryParameter("radius_km")!!.toDouble() > 0)
        // Matches loads counted before the like, so the later wait proves a reload rather than the
        // first load.
        val matchesBefore = app.sent("GET /api/nearby/matches").size
        app.compose.onAllNodesWithContentDescription("Gefällt mir").onFirst().performClick()
        app.waitUntil("the like") { app.sent("POST /api/nearby/likes").isNotEmpty() }
        // The like body must be exactly the target's id and nothing else.
        assertEquals("""{"target_user_id":"p1"}""", app.sent("POST /api/nearby/likes").single().body.readUtf8())
        // Both the match message and a further matches request are needed, since the answer's
        // status "matched" is what triggers them.
        app.waitUntil("the match") { app.viewModel.statusMessage.value == "Es ist ein Match!" && app.sent("GET /api/nearby/matches").size > matchesBefore }
        // The liked profile leaves the list.
        assertTrue(app.viewModel.nearbyProfiles.value.none { it.userId == "p1" })
    }

    @Test
    // 320 dp wide: at 340-599 dp, Robolectric measures the filter dialog again on every frame.
    @Config(qualifiers = "w320dp-h891dp")
    fun filtersAppliedInTheDialogAreStoredForTheNextRefresh() {
        openNearby()
        app.compose.onNodeWithContentDescription("Filter").performClick()
        app.compose.onNodeWithText("Männer").performClick()
        app.compose.onNodeWithText("Übernehmen").performClick()
        // Reads the stored preferences anew on each check; the gender filter has to be stored as
        // "M" before the refresh is tapped.
        app.waitUntil("the stored filter") { runBlocking { app.viewModel.prefsRepository.userPreferencesFlow.first() }.nearbyGenderFilter == "M" }
        app.compose.waitForIdle()
        app.compose.onNodeWithContentDescription("Aktualisieren").performClick()
        // Only the newest users request counts, so the refresh must have sent the stored gender
        // filter.
        app.waitUntil("the refresh") { app.sent("GET /api/nearby/users").last().requestUrl!!.queryParameter("gender") == "M" }
    }

    @Test
    fun aProfilesAnsweredQuestionsCanBeLikedAndReactedTo() {
        app.answer("/api/nearby/profiles/p1", """{"user_id":"p1","username":"Mila","age":27,"gender":"f"}""")
        app.answer("/api/nearby/profiles/p1/visit", "{}")
        // One answered question with two likes; the counter text checked below starts from this
        // count.
        app.answer("/api/nearby/profiles/p1/questions", """[{"id":"q1","profile_user_id":"p1","question":"Lieblingsessen?","answer":"Pizza","likes_count":2}]""")
        app.answer("/api/nearby/questions/q1/reaction", "{}")
        app.answer("/api/nearby/questions/q1/like", "{}")
        openNearby()
        app.compose.onAllNodesWithText("Mila", substring = true).onFirst().performClick()
        app.waitUntil("the answered question") { app.compose.onAllNodesWithText("Pizza").fetchSemanticsNodes().isNotEmpty() }
        // Opening the profile must also record the visit.
        app.waitUntil("the counted visit") { app.sent("POST /api/nearby/profiles/p1/visit").isNotEmpty() }

        // The question sits below the profile card, so the reaction button is scrolled into view.
        app.compose.onNodeWithText("🔥").performScrollTo().performClick()
        app.waitUntil("the reaction") { app.sent("POST /api/nearby/questions/q1/reaction").isNotEmpty() }
        assertEquals("""{"emoji":"🔥"}""", app.sent("POST /api/nearby/questions/q1/reaction").single().body.readUtf8())
        // The counter adds one 🔥 to the server's two likes; the exact text, spaces included, is
        // what the node must show.
        app.compose.onNodeWithText("♥ 2   🔥 1").assertExists()
        // The same emoji again takes the reaction back.
        app.compose.onNodeWithText("🔥").performClick()
        // An exact match on "♥ 2" only passes once the 🔥 part has left the counter.
        app.waitUntil("the reaction taken back") { app.compose.onAllNodesWithText("♥ 2").fetchSemanticsNodes().isNotEmpty() }

        app.compose.onNodeWithText("♥ 2").performClick()
        app.waitUntil("the like") { app.sent("POST /api/nearby/questions/q1/like").isNotEmpty() }
    }

    @Test
    fun matchChatShowsThePartnersMessagesAndSendsMine() {
        app.answer("/api/nearby/matches", """[{"id":"m1","partner_id":"p1","partner_username":"Mila"}]""")
        // One path serves both directions: a POST gets the sent message back, anything else the
        // partner's message list.
        app.answer("/api/nearby/matches/m1/messages") { req ->
            MockResponse().setBody(
                if (req.method == "POST") """{"id":"n2","match_id":"m1","sender_id":"u1","content":"Hi Mila"}"""
                else """[{"id":"n1","match_id":"m1","sender_id":"p1","content":"Hallo Anna","created_at":"2026-12-16T10:00:00"}]""",
            )
        }
        app.awaitSignedIn()
        // A message notification opens the chat.
        app.viewModel.setPendingDeepLink("m1", "nearby_chat")
        app.waitUntil("the partner's message") { app.compose.onAllNodesWithText("Hallo Anna").fetchSemanticsNodes().isNotEmpty() }
        // A plain text message with no picture, sent through the view model rather than the chat's
        // input field.
        app.viewModel.sendNearbyMessage("m1", "Hi Mila", null, "text", "permanent", null)
        app.waitUntil("the sent message") { app.sent("POST /api/nearby/matches/m1/messages").isNotEmpty() }
        val body = app.sent("POST /api/nearby/matches/m1/messages").single().body.readUtf8()
        // The body is passed as the message so a failed check shows what was sent.
        assertTrue(body, body.contains("\"content\":\"Hi Mila\""))
    }

    @Test
    fun aPictureWhoseUploadIsRefusedIsNotSentWithoutIt() {
        // The picture upload fails with 500; the message endpoint still has an answer, so a send
        // after the failure would succeed and be recorded.
        app.answer("/api/nearby/chat-images", """{"detail":"voll"}""", code = 500)
        app.answer("/api/nearby/matches/m1/messages", """{"id":"n3","match_id":"m1","sender_id":"u1","media_type":"image"}""")
        app.awaitSignedIn()
        // A real 64×48 PNG in the cache, so the file URI points at an image the upload can read.
        val picture = File(app.context.cacheDir, "treffpunkt.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The send ends in the app's own failure log.
        val failures = CopyOnWriteArrayList<String>()
        val tree = object : Timber.Tree() {
            // Only logs with the tag "Nearby" are collected; other logging does not end the wait.
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (tag == "Nearby") failures += message }
        }
        Timber.plant(tree)
        try {
            app.viewModel.sendNearbyMessage("m1", "", Uri.fromFile(picture), "image", "permanent", null)
            app.waitUntil("the refused upload") { failures.isNotEmpty() }
        } finally {
            // Uprooted in finally, so the tree is removed even when the wait fails.
            Timber.uproot(tree)
        }
        assertEquals(1, app.sent("POST /api/nearby/chat-images").size)
        // The refused upload must stop the send: no message POST at all.
        assertTrue(app.sent("POST /api/nearby/matches/m1/messages").isEmpty())
    }

    @Test
    fun styxUnlocksStayBehindTheServersCheck() {
        // Read by the answer below at each request, so flipping it changes what the server returns
        // from then on.
        var paid = false
        app.answer("/api/nearby/restore", """{"detail":"Zu wenig Styx"}""", code = 402)
        // A load of the subscription (GET) may come at any time: it tells what the payments (POST) did.
        app.answer("/api/nearby/visitors/subscription") { req ->
            when {
                // A GET reports the subscription state of that moment; $paid is evaluated per
                // request, not when the answer is registered.
                req.method == "GET" -> MockResponse().setBody("""{"subscribed":$paid}""")
                // Once paid, a POST returns the remaining balance; before that it is refused with
                // 402.
                paid -> MockResponse().setBody("""{"styx_remaining":95}""")
                else -> MockResponse().setResponseCode(402).setBody("""{"detail":"Zu wenig Styx"}""")
            }
        }
        app.awaitSignedIn()
        val vm = app.viewModel
        var restore: String? = null
        var visitors: String? = null
        vm.restoreNearbyProfileWithCoins("p9", onSuccess = { restore = "ok" }, onError = { restore = it })
        // The subscription call suspends, so it is launched in the view model's scope while the
        // restore call runs alongside.
        vm.viewModelScope.launch { vm.runSubscribeToNearbyVisitors(onSuccess = { visitors = "ok" }, onError = { visitors = it }) }
        app.waitUntil("both refusals") { restore != null && visitors != null }
        // Both errors are the app's own texts with the required amounts, not the server's detail
        // "Zu wenig Styx".
        assertEquals("Nicht genug Styx-Coins (min. 5 benötigt)", restore)
        assertEquals("Nicht genug Styx (300 benötigt)", visitors)
        // Refused payments leave the balance at the 400 from the /me answer.
        assertEquals(400, vm.currentUser.value!!.styx)
        assertFalse(vm.hasVisitorsSubscription.value)

        // Paid: the balance is the server's.
        app.answer("/api/nearby/restore", """{"styx_remaining":395}""")
        paid = true
        // Both results are reset so the next waits see only the new calls.
        restore = null; visitors = null
        vm.restoreNearbyProfileWithCoins("p9", onSuccess = { restore = "ok" }, onError = { restore = it })
        app.waitUntil("the restore") { restore != null }
        assertEquals("ok", restore)
        // The balance becomes the answer's styx_remaining, 395.
        assertEquals(395, vm.currentUser.value!!.styx)
        assertEquals("""{"target_user_id":"p9"}""", app.sent("POST /api/nearby/restore").last().body.readUtf8())
        vm.viewModelScope.launch { vm.runSubscribeToNearbyVisitors(onSuccess = { visitors = "ok" }, onError = { visitors = it }) }
        app.waitUntil("the unlock") { visitors != null }
        assertEquals("ok", visitors)
        // After the unlock the balance equals the answer's styx_remaining of 95, and the
        // subscription flag is set.
        assertEquals(95, vm.currentUser.value!!.styx)
        assertTrue(vm.hasVisitorsSubscription.value)
    }

    @Test
    fun visitorsStayAnonymousUntilTheStyxUnlockIsPaid() {
        var paid = false
        app.answer("/api/nearby/visitors/subscription") { req ->
            when {
                req.method == "GET" -> MockResponse().setBody("""{"subscribed":$paid}""")
                // Size 1 means the POST being answered is the first one recorded; it is refused,
                // while any later POST succeeds and sets paid.
                app.sent("POST /api/nearby/visitors/subscription").size == 1 -> MockResponse().setResponseCode(402).setBody("""{"detail":"Zu wenig Styx"}""")
                else -> MockResponse().setBody("""{"styx_remaining":100}""").also { paid = true }
            }
        }
        app.answer("/api/nearby/visitors") {
            // Before payment the visitor has no username; after it the same entry has a name,
            // shown as "Lena, 31".
            MockResponse().setBody(if (paid) """[{"user_id":"p2","username":"Lena","age":31}]""" else """[{"user_id":"p2","age":31}]""")
        }
        openNearby()
        app.compose.onNodeWithText("Besucher").performClick()
        // An unnamed visitor shows as the anonymous text that the unlock dialog is opened from.
        app.waitUntil("the anonymous visitor") { app.compose.onAllNodesWithText("Jemand hat dein Profil besucht").fetchSemanticsNodes().isNotEmpty() }

        // The server refuses the first payment: its message shows and the names stay hidden.
        app.compose.onNodeWithText("Jemand hat dein Profil besucht").performClick()
        app.compose.onNodeWithText("300 Styx zahlen").performClick()
        // The refusal shows the app's message with the 300 Styx needed.
        app.waitUntil("the refusal") { app.compose.onAllNodesWithText("Nicht genug Styx (300 benötigt)").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(400, app.viewModel.currentUser.value!!.styx)
        // After the refusal the visitor stays anonymous and the balance stays at 400.
        app.compose.onNodeWithText("Jemand hat dein Profil besucht").assertExists()

        // A second attempt goes through the unlock button; this POST is the second one and
        // succeeds.
        app.compose.onNodeWithText("Freischalten").performClick()
        app.compose.onNodeWithText("300 Styx zahlen").performClick()
        app.waitUntil("the visitor's name") { app.compose.onAllNodesWithText("Lena, 31").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(100, app.viewModel.currentUser.value!!.styx)
        // With the subscription paid, no unlock button is left.
        assertTrue(app.compose.onAllNodesWithText("Freischalten").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun ownProfileIsSavedWithItsLocationAndReloaded() {
        app.awaitSignedIn()
        val vm = app.viewModel
        // Profile loads counted before saving, so the later wait proves a reload after the save.
        val profileLoads = app.sent("GET /api/nearby/profile").size
        vm.updateDatingProfile(
            "anna_n", 30, "f", "m", 52.52, 13.40, 0, "Hallo", true, "no", "maybe",
            null, null, false, null, false, null, false,
        )
        app.waitUntil("the saved profile") { vm.statusMessage.value == "Profil aktualisiert." }
        val body = app.sent("PUT /api/nearby/profile").single().body.readUtf8()
        // 13.40 is sent as 13.4 (a Double prints without the trailing zero), and the body must not
        // carry "height":0.
        assertTrue(body, body.contains("\"lat\":52.52") && body.contains("\"lng\":13.4") && !body.contains("\"height\":0"))
        // The save is followed by a new profile load.
        app.waitUntil("the reload") { app.sent("GET /api/nearby/profile").size > profileLoads }
    }

    @Test
    fun ownProfileScreenSavesWithTheStoredLocationUntilANewFix() {
        openNearby()
        app.compose.onNodeWithContentDescription("Mein Nearby-Profil").performClick()
        // The profile screen shows the stored username from the init block's answer.
        app.waitUntil("the stored profile") { app.compose.onAllNodesWithText("anna_n").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText(app.context.getString(R.string.nearby_profile_save_button)).performScrollTo().performClick()
        app.waitUntil("the save") { app.sent("PUT /api/nearby/profile").isNotEmpty() }
        val body = app.sent("PUT /api/nearby/profile").single().body.readUtf8()
        // With no location fix sent, the save uses the stored 52.52 and 13.4 from the loaded
        // profile.
        assertTrue(body, body.contains("\"lat\":52.52") && body.contains("\"lng\":13.4"))
    }
}
