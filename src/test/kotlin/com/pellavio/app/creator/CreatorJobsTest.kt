/*
 * Exercises the creator features against a signed-in creator who starts with 200 Styx: applying,
 * going live, the VIP feed, paid content, Styx exchange and transfer, payouts, editing content and
 * publishing articles. The init block gives the dashboard empty content and sparks, plus a stream
 * key aimed at a closed local port, and each test adds only the answers its job needs. Tests reach
 * a screen through the bottom bar (openCreatorDashboard, openVipFeed), through a pending deep
 * link, or by launching the view model's functions in its scope with callbacks the test waits on.
 * Balance checks compare against the numbers in the server's answers.
 */
package com.pellavio.app.creator

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.convertStyxToDiamonds
import com.pellavio.app.ui.requestCreatorPayoutBlock
import com.pellavio.app.ui.subscribeToCreator
import com.pellavio.app.ui.submitCreatorApplication
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** Creator jobs: apply to be one, go live, and buy a creator's paid content. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreatorJobsTest {
    /**
     * is_creator true makes the Creator tab available; styx 200 is the starting balance that each
     * refusal must leave untouched.
     */
    @get:Rule
    val app = SignedInApp("""{"user_id":"u1","name":"Anna","is_phone_verified":true,"is_creator":true,"styx":200}""")

    /** A local port nobody listens on: the RTMP ingest of the stream key is unreachable. */
    private val closedPort = ServerSocket(0).use { it.localPort }

    /**
     * The answers are registered at construction, so they are in place for the dashboard's first
     * loads in every test.
     */
    init {
        app.answer("/api/creator/profile", """{"id":"c7","name":"Anna","username":"anna"}""")
        app.answer("/api/creator/content", "[]")
        app.answer("/api/creator/sparks", "[]")
        app.answer("/api/creator/stream/key", """{"rtmp_url":"rtmp://127.0.0.1:$closedPort/live","stream_key":"sk-123456"}""")
        app.answer("/api/creator/stream/start", "{}")
        app.answer("/api/creator/stream/end", "{}")
    }

    /** Waits as [SignedInApp.waitUntil], advancing the compose clock a frame at a time so the screens' coroutines run. */
    private fun waitFor(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    /**
     * The "Später" prompt is clicked only if it is there, checked first with fetchSemanticsNodes,
     * because onNodeWithText would fail when no prompt shows. The method returns once the live
     * button exists, which means the dashboard has loaded.
     */
    private fun openCreatorDashboard() {
        app.awaitSignedIn()
        app.waitUntil("the bottom bar") { app.compose.onAllNodesWithText("Creator").fetchSemanticsNodes().isNotEmpty() }
        if (app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty()) app.compose.onNodeWithText("Später").performClick()
        app.compose.onNodeWithText("Creator").performClick()
        app.waitUntil("the dashboard's live button") { app.compose.onAllNodesWithContentDescription("Live gehen").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun goingLiveStartsTheSessionAndPushesToTheIngest() {
        // Camera and microphone are granted up front, so the live flow does not stop at a
        // permission request.
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        openCreatorDashboard()
        app.compose.onNodeWithContentDescription("Live gehen").performClick()
        // The button text is read from the string resource, so the lookup keeps matching if the
        // wording changes.
        val start = app.context.getString(R.string.live_config_start_button)
        app.waitUntil("the set-up screen") { app.compose.onAllNodesWithText(start).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText(start).performScrollTo().performClick()
        // The orb is usable once the stream key has come.
        app.waitUntil("the go-live orb") { app.compose.onAllNodes(hasText("LIVE") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The wait above required the orb to be enabled, so this click reaches the enabled orb.
        app.compose.onNode(hasText("LIVE") and hasClickAction()).performClick()
        // The server session must be started before the RTMP push is attempted.
        app.waitUntil("the session on the server") { app.sent("POST /api/creator/stream/start").isNotEmpty() }
        // The RTMP push goes to rtmp_url/stream_key; nothing listens there, and the connection reports it.
        app.waitUntil("the push's failure") { app.compose.onAllNodesWithText("Fehler:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The shown error carries the socket's own "Connection refused" text, which shows that the
        // push really tried the ingest.
        assertTrue(app.compose.onAllNodesWithText("Connection refused", substring = true).fetchSemanticsNodes().isNotEmpty())
        // Still offline: the stop button never appeared.
        assertTrue(app.compose.onAllNodesWithContentDescription(app.context.getString(R.string.creator_live_stream_end_cd)).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Registers empty categories and the given feed before sign-in, then opens the first VIP node
     * because the text can occur more than once. It returns once the title passed as first is
     * shown.
     */
    private fun openVipFeed(feed: String, first: String) {
        app.answer("/api/vip/categories", "[]")
        app.answer("/api/vip/feed", feed)
        app.awaitSignedIn()
        app.waitUntil("the bottom bar") { app.compose.onAllNodesWithText("VIP").fetchSemanticsNodes().isNotEmpty() }
        if (app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty()) app.compose.onNodeWithText("Später").performClick()
        app.compose.onAllNodesWithText("VIP").onFirst().performClick()
        app.waitUntil("the feed") { app.compose.onAllNodesWithText(first).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun vipFeedShowsTheCreatorsPostsButAdultOnesOnlyToVerifiedAdults() {
        // The second post is in category 18+, which the unverified user must not see.
        openVipFeed("""[{"id":"c2","title":"Neues Bild","category":"Kunst","creator_id":"lea","creator_name":"Lea"},{"id":"c3","title":"Nur für Erwachsene","category":"18+","creator_id":"lea","creator_name":"Lea"}]""", "Neues Bild")
        assertTrue(app.sent("GET /api/vip/feed").isNotEmpty())
        // Not verified as 18+: the adult post stays hidden.
        assertTrue(app.compose.onAllNodesWithText("Nur für Erwachsene").fetchSemanticsNodes().isEmpty())

        // The creator's sheet lists the posts; a tap opens one and closes the sheet.
        app.compose.onAllNodesWithText("Lea").onFirst().performClick()
        // Two nodes are expected: the feed card and the entry in the creator's sheet; waitFor
        // advances the frame clock so the sheet can compose.
        waitFor("the creator's posts") { app.compose.onAllNodesWithText("Neues Bild").fetchSemanticsNodes().size == 2 }
        // Taps the last match; opening the post must fetch it by its id c2.
        app.compose.onAllNodesWithText("Neues Bild").onLast().performClick()
        waitFor("the post") { app.sent("GET /api/creator/content/c2").isNotEmpty() }
    }

    @Test
    fun creatorSheetShowsTheSubscriptionTheServerHas() {
        // The subscribed state is read per creator id from this endpoint; no local state says lea
        // is subscribed.
        app.answer("/api/creators/lea/subscription", """{"is_subscribed":true}""")
        openVipFeed("""[{"id":"c2","title":"Neues Bild","creator_id":"lea","creator_name":"Lea"}]""", "Neues Bild")
        app.compose.onAllNodesWithText("Lea").onFirst().performClick()
        waitFor("the subscription") { app.compose.onAllNodesWithText("Abonniert").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun ownSparksAreListedUnderTheirTabAndDeletedAfterAsking() {
        // One spark by this creator; the empty answer on its content path serves the later DELETE.
        app.answer("/api/creator/sparks", """[{"id":"sp3","creator_id":"c7","title":"Morgenlauf","media_type":"spark","likes_count":2}]""")
        app.answer("/api/creator/content/sp3", "")
        openCreatorDashboard()
        // Waits for the view model to hold the sparks, so the tab has something to list before the
        // test scrolls to it.
        waitFor("my sparks") { app.viewModel.creatorSparks.value.orEmpty().isNotEmpty() }
        // The tabs lie below the dashboard's header and statistics.
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Sparks"))
        // hasAnyAncestor limits the match to the Sparks node inside the scrolling dashboard.
        app.compose.onNode(hasText("Sparks") and hasAnyAncestor(hasScrollToNodeAction())).performClick()
        // The tab's label carries the count, here 1 for the single spark.
        waitFor("the sparks tab") { app.compose.onAllNodesWithText("Sparks (1)").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Morgenlauf"))
        // First the icon, found by content description, and then the confirm button, found by
        // text, because deletion asks first.
        app.compose.onNodeWithContentDescription("Löschen").performClick()
        waitFor("the question") { app.compose.onAllNodesWithText("Inhalt löschen?").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Löschen").performClick()
        waitFor("the deletion") { app.sent("DELETE /api/creator/content/sp3").isNotEmpty() }
    }

    @Test
    fun styxMovesToDiamondsAndBetweenUserAndCreatorOnlyAsTheServerBooksIt() {
        // The first exchange is refused in a 200 response through success false; the transfer
        // answer is used later by the dialog.
        app.answer("/api/creator/styx/convert", """{"success":false,"message":"Zu wenig erhaltene Styx"}""")
        app.answer("/api/creator/styx/transfer", """{"success":true,"new_user_styx":150,"new_creator_styx":50,"message":"Übertragen"}""")
        openCreatorDashboard()
        val vm = app.viewModel
        var convert: Pair<Boolean, String>? = null
        // convertStyxToDiamonds suspends, so it is launched in the view model's scope; the
        // callback stores the result that the wait polls.
        vm.viewModelScope.launch { vm.convertStyxToDiamonds(500) { ok, msg -> convert = ok to msg } }
        app.waitUntil("the refused exchange") { convert != null }
        assertEquals(false to "Zu wenig erhaltene Styx", convert)
        // A refused exchange leaves the diamonds at 0.
        assertEquals(0, vm.creatorDiamonds.value)
        // The body must be exactly the amount, with no other fields.
        assertEquals("""{"amount":500}""", app.sent("POST /api/creator/styx/convert").single().body.readUtf8())

        // Now the answer carries new_diamonds 50, and the diamonds must equal that number.
        app.answer("/api/creator/styx/convert", """{"success":true,"new_styx_received":0,"new_diamonds":50,"message":"Getauscht"}""")
        convert = null
        vm.viewModelScope.launch { vm.convertStyxToDiamonds(50) { ok, msg -> convert = ok to msg } }
        app.waitUntil("the exchange") { convert != null }
        assertEquals(true to "Getauscht", convert)
        assertEquals(50, vm.creatorDiamonds.value)

        // The dashboard's transfer dialog moves Styx either way.
        app.compose.onNodeWithContentDescription("Styx übertragen").performClick()
        // The amount field is found through its label text "Anzahl Styx" together with its
        // text-input action.
        waitFor("the transfer dialog") { app.compose.onAllNodes(hasSetTextAction() and hasText("Anzahl Styx")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasSetTextAction() and hasText("Anzahl Styx")).performTextInput("50")
        app.compose.onNodeWithText("Ins Creator-Konto").performClick()
        // The server's message "Übertragen" appears once the transfer is booked.
        waitFor("the transfer") { app.compose.onAllNodesWithText("Übertragen").fetchSemanticsNodes().isNotEmpty() }
        // 150 is new_user_styx from the answer, which is also 200 minus the 50 moved.
        assertEquals(150, vm.currentUser.value!!.styx)
        // The reverse transfer gets 402, so the user's balance must not change.
        app.answer("/api/creator/styx/transfer", """{"detail":"Nicht genug Styx im Creator-Konto"}""", code = 402)
        app.compose.onNodeWithText("Aufs Nutzerkonto").performClick()
        waitFor("the refusal") { app.compose.onAllNodesWithText("Übertragung fehlgeschlagen (402).").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(150, vm.currentUser.value!!.styx)
        // Both bodies are recorded in order: 50 to_creator, then 50 to_user.
        assertEquals(listOf("""{"amount":50,"direction":"to_creator"}""", """{"amount":50,"direction":"to_user"}"""),
            app.sent("POST /api/creator/styx/transfer").map { it.body.readUtf8() })
    }

    @Test
    fun payoutAndSubscriptionReportTheServersAnswer() {
        // Payout gets 400 and subscription to c9 gets 402, both with a detail text.
        app.answer("/api/creator/payout", """{"detail":"Keine Diamanten zum Auszahlen"}""", code = 400)
        app.answer("/api/creators/c9/subscription", """{"detail":"Nicht genug Styx"}""", code = 402)
        app.awaitSignedIn()
        val vm = app.viewModel
        var payout: Pair<Boolean, String>? = null
        var subscribe: Pair<Boolean, String>? = null
        // The payout and the subscription run as two launches at once; the wait below holds until
        // both callbacks have fired.
        vm.viewModelScope.launch { vm.requestCreatorPayoutBlock("DE89370400440532013000", "Anna B", "anna@example.org") { ok, msg -> payout = ok to msg } }
        vm.viewModelScope.launch { vm.subscribeToCreator("c9") { ok, msg -> subscribe = ok to msg } }
        app.waitUntil("both refusals") { payout != null && subscribe != null }
        // The callback message is the detail text of the error answer.
        assertEquals(false to "Keine Diamanten zum Auszahlen", payout)
        assertEquals(false to "Nicht genug Styx", subscribe)
        // Neither refusal may touch the 200 Styx.
        assertEquals(200, vm.currentUser.value!!.styx)
        val body = app.sent("POST /api/creator/payout").single().body.readUtf8()
        assertTrue(body, body.contains("\"iban\":\"DE89370400440532013000\""))

        // Success carries new_balance 120, which must become the user's balance.
        app.answer("/api/creators/c9/subscription", """{"success":true,"new_balance":120,"message":"Abo gebucht"}""")
        subscribe = null
        vm.viewModelScope.launch { vm.subscribeToCreator("c9") { ok, msg -> subscribe = ok to msg } }
        app.waitUntil("the subscription") { subscribe != null }
        assertEquals(true to "Abo gebucht", subscribe)
        assertEquals(120, vm.currentUser.value!!.styx)
    }

    @Test
    fun creatorApplicationIsSentAndARefusalIsShownWithItsReason() {
        // The 402 detail must reach creatorApplicationError unchanged.
        app.answer("/api/creator/applications", """{"detail":"Nicht genug Styx (1000 benötigt)"}""", code = 402)
        app.awaitSignedIn()
        val vm = app.viewModel
        // References are passed as a blank string; the body check below requires that no
        // references field is sent for it.
        vm.viewModelScope.launch { vm.submitCreatorApplication("Ich zeichne Comics.", 24, "anna@example.org", " ", listOf("art")) }
        app.waitUntil("the refusal") { vm.creatorApplicationError.value != null }
        assertEquals("Nicht genug Styx (1000 benötigt)", vm.creatorApplicationError.value)
        val body = app.sent("POST /api/creator/applications").single().body.readUtf8()
        // The age must go out as a JSON number, 24, not as a string.
        assertTrue(body, body.contains("\"bio\":\"Ich zeichne Comics.\"") && body.contains("\"age\":24") && !body.contains("references"))

        // Accepted: the fee is taken, so the balance comes fresh from the server.
        app.answer("/api/creator/applications", """{"id":"a1","user_id":"u1","status":"pending"}""")
        // After an accepted application the app reloads the profile, and this answer sets the
        // balance to 0.
        app.answer("/api/users/me", """{"user_id":"u1","name":"Anna","is_phone_verified":true,"is_creator":true,"styx":0}""")
        // The second attempt passes null references.
        vm.viewModelScope.launch { vm.submitCreatorApplication("Ich zeichne Comics.", 24, "anna@example.org", null, listOf("art")) }
        // Success alone is not enough: the wait also needs the reloaded balance of 0.
        app.waitUntil("the success") { vm.creatorApplicationSuccess.value && vm.currentUser.value?.styx == 0 }
    }

    @Test
    fun paidContentIsUnlockedOnlyWhenTheServerConfirmsThePurchase() {
        // A video item: bought, its body stays empty and only its media come.
        val item = """{"id":"p1","creator_id":"c9","title":"Skizzenbuch","creator_name":"Lea","styx_cost":30,"media_type":"video""""
        // The answer depends on how many purchases were posted: with 0 or 1 (the refused one) the
        // item comes locked, and from the second purchase on it comes with media_url.
        app.answer("/api/creator/content/p1") { MockResponse().setBody(
            if (app.sent("POST /api/creator/content/p1/purchase").size < 2) "$item,\"is_locked\":true}" else "$item,\"media_url\":\"/media/v.mp4\"}"
        ) }
        // The first purchase is refused with 402.
        app.answer("/api/creator/content/p1/purchase", """{"detail":"Nicht genug Styx"}""", code = 402)
        app.awaitSignedIn()
        // The deep link is set on the UI thread and opens the content view for p1.
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("p1", "content_view") }
        waitFor("the locked item") { app.compose.onAllNodesWithText("Für 30 Styx freischalten").fetchSemanticsNodes().isNotEmpty() }

        app.compose.onNodeWithText("Für 30 Styx freischalten").performClick()
        // The toast shows the detail text of the refusal.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Nicht genug Styx" }
        // The refused purchase leaves the balance at 200.
        assertEquals(200, app.viewModel.currentUser.value!!.styx)

        // The second purchase succeeds with new_balance 170.
        app.answer("/api/creator/content/p1/purchase", """{"success":true,"new_balance":170,"message":"Freigeschaltet"}""")
        app.compose.onNodeWithText("Für 30 Styx freischalten").performClick()
        waitFor("the purchase") { ShadowToast.getTextOfLatestToast() == "Freigeschaltet" }
        // The item comes again unlocked with its media, and the balance is the server's.
        waitFor("the unlocked item") { app.compose.onAllNodesWithText("Medien öffnen").fetchSemanticsNodes().isNotEmpty() }
        // 170 comes from the answer, matching 200 minus the cost of 30.
        assertEquals(170, app.viewModel.currentUser.value!!.styx)
        assertTrue(app.compose.onAllNodesWithText("Für 30 Styx freischalten").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun boughtPostInTheVipFeedOpensAsTheServerUnlockedIt() {
        // Bought: the server no longer locks it, though a video post's body stays empty.
        openVipFeed("""[{"id":"p1","creator_id":"c9","title":"Skizzenbuch","creator_name":"Lea","styx_cost":800,"media_type":"video","is_locked":false}]""", "Skizzenbuch")
        // With is_locked false no unlock button shows, even though styx_cost is set.
        assertTrue(app.compose.onAllNodesWithText("Für 800 Styx freischalten").fetchSemanticsNodes().isEmpty())
        // Opening the bought post fetches it by id p1.
        app.compose.onNodeWithText("Öffnen").performClick()
        waitFor("the post") { app.sent("GET /api/creator/content/p1").isNotEmpty() }
    }

    @Test
    fun likeInABoughtPostShowsAndCountsAsTheServerHasIt() {
        val post = """{"creator_id":"c9","title":"Skizzenbuch","media_type":"video","media_url":"/media/v.mp4""""
        // p1 comes already liked with a count of 1.
        app.answer("/api/creator/content/p1", """$post,"id":"p1","likes_count":1,"liked":true}""")
        // p2 is not liked and has a count of 0; its like path answers empty.
        app.answer("/api/creator/content/p2", """$post,"id":"p2","likes_count":0}""")
        app.answer("/api/creator/content/p2/like", "")
        app.awaitSignedIn()
        // Liked before: a tap does not take the like back.
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("p1", "content_view") }
        waitFor("the liked post") { app.compose.onAllNodesWithText("♥ 1").fetchSemanticsNodes().isNotEmpty() }
        // Tapping on an already-liked post; the last assertion requires that no like request went
        // out for p1.
        app.compose.onNodeWithContentDescription("Gefällt mir").performClick()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("p2", "content_view") }
        // The single like button shows that p1's screen has gone and only p2 is displayed.
        waitFor("the other post alone") {
            app.compose.onAllNodesWithText("♥ 0").fetchSemanticsNodes().isNotEmpty() && app.compose.onAllNodesWithContentDescription("Gefällt mir").fetchSemanticsNodes().size == 1
        }
        app.compose.onNodeWithContentDescription("Gefällt mir").performClick()
        // The count rises to 1, and the like POST for p2 was sent.
        waitFor("the like counted") { app.compose.onAllNodesWithText("♥ 1").fetchSemanticsNodes().isNotEmpty() && app.sent("POST /api/creator/content/p2/like").isNotEmpty() }
        assertTrue(app.sent("POST /api/creator/content/p1/like").isEmpty())
    }

    @Test
    fun ownContentIsEditedOnceTheEditorHasLoadedIt() {
        val item = """{"id":"p1","creator_id":"c7","title":"Skizzen","category":"Kunst","styx_cost":30,"content_html":"<p>Seite 1</p>"}"""
        app.answer("/api/creator/content", "[$item]")
        // PUT answers with the renamed item, and GET with the original.
        app.answer("/api/creator/content/p1") { req -> MockResponse().setBody(if (req.method == "PUT") item.replace("Skizzen", "Skizzenbuch") else item) }
        openCreatorDashboard()
        // Waits for the view model's content list before scrolling to the edit button.
        waitFor("my content") { app.viewModel.creatorContent.value.orEmpty().isNotEmpty() }
        // The list lies below the dashboard's header and statistics.
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Bearbeiten"))
        app.compose.onNodeWithContentDescription("Bearbeiten").performClick()
        // The editor fills its form from the loaded item once; typing before that would be overwritten.
        waitFor("the filled form") { app.compose.onAllNodes(hasSetTextAction() and hasText("Skizzen")).fetchSemanticsNodes().isNotEmpty() }
        // Replaces the title only after the form has been filled.
        app.compose.onNode(hasSetTextAction() and hasText("Skizzen")).performTextReplacement("Skizzenbuch")
        // The price field is found by its loaded value 30.
        app.compose.onNode(hasSetTextAction() and hasText("30")).performTextReplacement("40")
        app.compose.onNodeWithText("Speichern").performScrollTo().performClick()
        waitFor("the update") { app.sent("PUT /api/creator/content/p1").isNotEmpty() }
        val body = app.sent("PUT /api/creator/content/p1").single().body.readUtf8()
        // Parsed as JSON so that key order does not matter; content_html, which was not edited,
        // must be sent unchanged.
        val sent = org.json.JSONObject(body)
        assertEquals(listOf<Any>("Skizzenbuch", 40, "<p>Seite 1</p>"), listOf(sent.getString("title"), sent.getInt("styx_cost"), sent.getString("content_html")))
        // Saved: back on the dashboard.
        waitFor("the dashboard") { app.compose.onAllNodesWithContentDescription("Neuer Artikel").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun editedDescriptionAndCategoryAreSaved() {
        // The item carries a description and a category for the editor to load.
        val item = """{"id":"p1","creator_id":"c7","title":"Skizzen","description":"Erste Seiten","category":"Kunst","content_html":"<p>Seite 1</p>"}"""
        app.answer("/api/creator/content", "[$item]")
        app.answer("/api/creator/content/p1", item)
        openCreatorDashboard()
        waitFor("my content") { app.viewModel.creatorContent.value.orEmpty().isNotEmpty() }
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Bearbeiten"))
        app.compose.onNodeWithContentDescription("Bearbeiten").performClick()
        waitFor("the filled form") { app.compose.onAllNodes(hasSetTextAction() and hasText("Erste Seiten")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasSetTextAction() and hasText("Erste Seiten")).performTextReplacement("Alle Seiten")
        // The category menu opens from the node showing the current value Kunst.
        app.compose.onNode(hasText("Kunst") and hasClickAction()).performClick()
        waitFor("the category menu") { app.compose.onAllNodesWithText("Musik").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Musik").performClick()
        app.compose.onNodeWithText("Speichern").performScrollTo().performClick()
        waitFor("the update") { app.sent("PUT /api/creator/content/p1").isNotEmpty() }
        val sent = org.json.JSONObject(app.sent("PUT /api/creator/content/p1").single().body.readUtf8())
        // Both edited fields must be in the PUT.
        assertEquals(listOf("Alle Seiten", "Musik"), listOf(sent.getString("description"), sent.getString("category")))
    }

    @Test
    fun contentIsNotOverwrittenWhenItsStoredVersionCannotBeRead() {
        val item = """{"id":"p1","creator_id":"c7","title":"Skizzen","media_url":"/media/skizzen.pdf","content_html":"<p>Seite 1</p>"}"""
        // An AtomicBoolean because the test thread sets it and the server thread reads it.
        val unreadable = java.util.concurrent.atomic.AtomicBoolean(false)
        app.answer("/api/creator/content", "[$item]")
        // Only GET fails, and only after the flag is set; the editor's first load succeeds.
        app.answer("/api/creator/content/p1") { req -> if (req.method == "GET" && unreadable.get()) MockResponse().setResponseCode(500) else MockResponse().setBody(item) }
        openCreatorDashboard()
        waitFor("my content") { app.viewModel.creatorContent.value.orEmpty().isNotEmpty() }
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Bearbeiten"))
        app.compose.onNodeWithContentDescription("Bearbeiten").performClick()
        waitFor("the filled form") { app.compose.onAllNodes(hasSetTextAction() and hasText("Skizzen")).fetchSemanticsNodes().isNotEmpty() }
        // The stored post cannot be read again when saving: nothing may overwrite it.
        unreadable.set(true)
        // Save reads the stored post again; that read fails here.
        app.compose.onNodeWithText("Speichern").performScrollTo().performClick()
        waitFor("the failure") { app.compose.onAllNodesWithText("Update failed.").fetchSemanticsNodes().isNotEmpty() }
        // No PUT may follow the failed read.
        assertTrue(app.sent("PUT /api/creator/content/p1").isEmpty())
    }

    @Test
    fun articleWhoseFileFailedGetsTheFileOnTheNextPressAndNoSecondArticle() {
        // Creating the article returns id a1, and the file upload for a1 fails with 507.
        app.answer("/api/articles", """{"id":"a1","title":"Comic-Vorlage"}""")
        app.answer("/api/articles/a1/file", """{"detail":"Speicher voll"}""", code = 507)
        // A small file in the cache directory holding a PDF header line, used as the upload.
        val file = java.io.File(app.context.cacheDir, "vorlage.pdf").apply { writeText("%PDF-1.4") }
        openArticleFormWithTitleAndPrice()
        pickArticleFile(file)
        app.compose.onNodeWithText("Veröffentlichen").performScrollTo().performClick()
        // The app reports that the article was created even though its file failed.
        waitFor("the failed upload") { app.compose.onAllNodesWithText("Artikel angelegt", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // The upload now succeeds, and the same button is pressed again.
        app.answer("/api/articles/a1/file", """{"id":"f1","file_name":"vorlage.pdf"}""")
        app.compose.onNodeWithText("Veröffentlichen").performScrollTo().performClick()
        waitFor("the confirmation") { ShadowToast.getTextOfLatestToast() == "Artikel veröffentlicht" }
        // Two uploads but one create: the second press reuses a1 instead of creating a second
        // article.
        assertEquals(2, app.sent("POST /api/articles/a1/file").size)
        assertEquals(1, app.sent("POST /api/articles").size)
    }

    @Test
    fun articleIsCreatedAndItsFileUploadedOnlyWhenComplete() {
        app.answer("/api/articles", """{"id":"a1","title":"Comic-Vorlage"}""")
        app.answer("/api/articles/a1/file", """{"id":"f1","file_name":"vorlage.pdf"}""")
        val file = java.io.File(app.context.cacheDir, "vorlage.pdf").apply { writeText("%PDF-1.4") }
        openArticleFormWithTitleAndPrice()
        app.compose.onNodeWithText("Veröffentlichen").performScrollTo().performClick()
        // Without a file the form stops before any request; the next line checks that no create
        // was sent.
        waitFor("the missing file") { app.compose.onAllNodesWithText("Bitte wähle die Datei des Artikels.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(app.sent("POST /api/articles").isEmpty())

        pickArticleFile(file)
        app.compose.onNodeWithText("Veröffentlichen").performScrollTo().performClick()
        waitFor("the upload") { app.sent("POST /api/articles/a1/file").isNotEmpty() }
        // Only one create call was made.
        val article = app.sent("POST /api/articles").single().body.readUtf8()
        assertTrue(article, article.contains("\"title\":\"Comic-Vorlage\""))
        // The multipart body carries the file's content.
        assertTrue(app.sent("POST /api/articles/a1/file").single().body.readUtf8().contains("%PDF-1.4"))
        waitFor("the confirmation") { ShadowToast.getTextOfLatestToast() == "Artikel veröffentlicht" }
    }

    /**
     * Opens the article form from the dashboard and types the title and a price of 5; the fields
     * are found by their label texts.
     */
    private fun openArticleFormWithTitleAndPrice() {
        openCreatorDashboard()
        app.compose.onNodeWithContentDescription("Neuer Artikel").performClick()
        waitFor("the article form") { app.compose.onAllNodesWithText("Artikel anlegen").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasSetTextAction() and hasText("Titel")).performTextInput("Comic-Vorlage")
        app.compose.onNode(hasSetTextAction() and hasText("Preis in Styx")).performTextInput("5")
    }

    /**
     * Clicks the file button, then takes the started activity that Robolectric recorded and
     * returns RESULT_OK with the file's URI as data, in the same way a picker would. It returns
     * once the file name is shown.
     */
    private fun pickArticleFile(file: java.io.File) {
        app.compose.onNodeWithText("Datei wählen").performScrollTo().performClick()
        val activity = shadowOf(app.compose.activity)
        // nextStartedActivityForResult takes the pending request, so its intent can be answered
        // below.
        val pick = activity.nextStartedActivityForResult
        activity.receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
        waitFor("the chosen file") { app.compose.onAllNodesWithText("vorlage.pdf").fetchSemanticsNodes().isNotEmpty() }
    }
}
