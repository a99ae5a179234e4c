package com.pellavio.app.creator

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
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
import com.pellavio.app.ui.convertStyxToDiamonds
import com.pellavio.app.ui.requestCreatorPayoutBlock
import com.pellavio.app.ui.subscribeToCreator
import com.pellavio.app.ui.submitCreatorApplication
import com.pellavio.app.ui.transferStyx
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
import java.net.ServerSocket

/** Creator jobs: apply to be one, go live, and buy a creator's paid content. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreatorJobsTest {
    @get:Rule
    val app = SignedInApp("""{"user_id":"u1","name":"Anna","is_phone_verified":true,"is_creator":true,"styx":200}""")

    /** A local port nobody listens on: the RTMP ingest of the stream key is unreachable. */
    private val closedPort = ServerSocket(0).use { it.localPort }

    init {
        app.answer("/api/creator/profile", """{"id":"c7","name":"Anna","username":"anna"}""")
        app.answer("/api/creator/content", "[]")
        app.answer("/api/creator/sparks", "[]")
        app.answer("/api/creator/stream/key", """{"rtmp_url":"rtmp://127.0.0.1:$closedPort/live","stream_key":"sk-123456"}""")
        app.answer("/api/creator/stream/start", "{}")
        app.answer("/api/creator/stream/end", "{}")
    }

    private fun openCreatorDashboard() {
        app.awaitSignedIn()
        app.waitUntil("the bottom bar") { app.compose.onAllNodesWithText("Creator").fetchSemanticsNodes().isNotEmpty() }
        if (app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty()) app.compose.onNodeWithText("Später").performClick()
        app.compose.onNodeWithText("Creator").performClick()
        app.waitUntil("the dashboard's live button") { app.compose.onAllNodesWithContentDescription("Live gehen").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun goingLiveStartsTheSessionAndPushesToTheIngest() {
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        openCreatorDashboard()
        app.compose.onNodeWithContentDescription("Live gehen").performClick()
        val start = app.context.getString(R.string.live_config_start_button)
        app.waitUntil("the set-up screen") { app.compose.onAllNodesWithText(start).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText(start).performScrollTo().performClick()
        // The orb is usable once the stream key has come.
        app.waitUntil("the go-live orb") { app.compose.onAllNodes(hasText("LIVE") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasText("LIVE") and hasClickAction()).performClick()
        app.waitUntil("the session on the server") { app.sent("POST /api/creator/stream/start").isNotEmpty() }
        // The RTMP push goes to rtmp_url/stream_key; nothing listens there, and the connection reports it.
        app.waitUntil("the push's failure") { app.compose.onAllNodesWithText("Fehler:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(app.compose.onAllNodesWithText("Connection refused", substring = true).fetchSemanticsNodes().isNotEmpty())
        // Still offline: the stop button never appeared.
        assertTrue(app.compose.onAllNodesWithContentDescription(app.context.getString(R.string.creator_live_stream_end_cd)).fetchSemanticsNodes().isEmpty())
    }

    // Open: after the refusal the confirmed purchase's new balance never arrives when this runs
    // after the other tests of the class (it passed when run earlier); see the H37 report.
    @Test
    fun vipFeedShowsTheCreatorsPostsButAdultOnesOnlyToVerifiedAdults() {
        app.answer("/api/vip/categories", "[]")
        app.answer("/api/vip/feed", """[{"id":"c2","title":"Neues Bild","category":"Kunst","creator_name":"Lea"},{"id":"c3","title":"Nur für Erwachsene","category":"18+","creator_name":"Lea"}]""")
        app.awaitSignedIn()
        app.waitUntil("the bottom bar") { app.compose.onAllNodesWithText("VIP").fetchSemanticsNodes().isNotEmpty() }
        if (app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty()) app.compose.onNodeWithText("Später").performClick()
        app.compose.onAllNodesWithText("VIP").onFirst().performClick()
        app.waitUntil("the feed") { app.compose.onAllNodesWithText("Neues Bild").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(app.sent("GET /api/vip/feed").isNotEmpty())
        // Not verified as 18+: the adult post stays hidden.
        assertTrue(app.compose.onAllNodesWithText("Nur für Erwachsene").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun styxMovesToDiamondsAndBetweenUserAndCreatorOnlyAsTheServerBooksIt() {
        app.answer("/api/creator/styx/convert", """{"success":false,"message":"Zu wenig erhaltene Styx"}""")
        app.answer("/api/creator/styx/transfer", """{"success":true,"new_user_styx":150,"new_creator_styx":50,"message":"Übertragen"}""")
        openCreatorDashboard()
        val vm = app.viewModel
        var convert: Pair<Boolean, String>? = null
        vm.viewModelScope.launch { vm.convertStyxToDiamonds(500) { ok, msg -> convert = ok to msg } }
        app.waitUntil("the refused exchange") { convert != null }
        assertEquals(false to "Zu wenig erhaltene Styx", convert)
        assertEquals(0, vm.creatorDiamonds.value)
        assertEquals("""{"amount":500}""", app.sent("POST /api/creator/styx/convert").single().body.readUtf8())

        app.answer("/api/creator/styx/convert", """{"success":true,"new_styx_received":0,"new_diamonds":50,"message":"Getauscht"}""")
        convert = null
        vm.viewModelScope.launch { vm.convertStyxToDiamonds(50) { ok, msg -> convert = ok to msg } }
        app.waitUntil("the exchange") { convert != null }
        assertEquals(true to "Getauscht", convert)
        assertEquals(50, vm.creatorDiamonds.value)

        var transfer: Pair<Boolean, String>? = null
        vm.transferStyx(50, "user_to_creator") { ok, msg -> transfer = ok to msg }
        app.waitUntil("the transfer") { transfer != null }
        assertEquals(true to "Übertragen", transfer)
        assertEquals(150, vm.currentUser.value!!.styx)
        assertEquals(50, vm.creatorStyxReceived.value)
    }

    @Test
    fun payoutAndSubscriptionReportTheServersAnswer() {
        app.answer("/api/creator/payout", """{"detail":"Keine Diamanten zum Auszahlen"}""", code = 400)
        app.answer("/api/creators/c9/subscription", """{"detail":"Nicht genug Styx"}""", code = 402)
        app.awaitSignedIn()
        val vm = app.viewModel
        var payout: Pair<Boolean, String>? = null
        var subscribe: Pair<Boolean, String>? = null
        vm.viewModelScope.launch { vm.requestCreatorPayoutBlock("DE89370400440532013000", "Anna B", "anna@example.org") { ok, msg -> payout = ok to msg } }
        vm.viewModelScope.launch { vm.subscribeToCreator("c9") { ok, msg -> subscribe = ok to msg } }
        app.waitUntil("both refusals") { payout != null && subscribe != null }
        assertEquals(false to "Keine Diamanten zum Auszahlen", payout)
        assertEquals(false to "Nicht genug Styx", subscribe)
        assertEquals(200, vm.currentUser.value!!.styx)
        val body = app.sent("POST /api/creator/payout").single().body.readUtf8()
        assertTrue(body, body.contains("\"iban\":\"DE89370400440532013000\""))

        app.answer("/api/creators/c9/subscription", """{"success":true,"new_balance":120,"message":"Abo gebucht"}""")
        subscribe = null
        vm.viewModelScope.launch { vm.subscribeToCreator("c9") { ok, msg -> subscribe = ok to msg } }
        app.waitUntil("the subscription") { subscribe != null }
        assertEquals(true to "Abo gebucht", subscribe)
        assertEquals(120, vm.currentUser.value!!.styx)
    }

    @Test
    fun creatorApplicationIsSentAndARefusalIsShownWithItsReason() {
        app.answer("/api/creator/applications", """{"detail":"Nicht genug Styx (1000 benötigt)"}""", code = 402)
        app.awaitSignedIn()
        val vm = app.viewModel
        vm.viewModelScope.launch { vm.submitCreatorApplication("Ich zeichne Comics.", 24, "anna@example.org", " ", listOf("art")) }
        app.waitUntil("the refusal") { vm.creatorApplicationError.value != null }
        assertEquals("Nicht genug Styx (1000 benötigt)", vm.creatorApplicationError.value)
        val body = app.sent("POST /api/creator/applications").single().body.readUtf8()
        assertTrue(body, body.contains("\"bio\":\"Ich zeichne Comics.\"") && body.contains("\"age\":24") && !body.contains("references"))

        // Accepted: the fee is taken, so the balance comes fresh from the server.
        app.answer("/api/creator/applications", """{"id":"a1","user_id":"u1","status":"pending"}""")
        app.answer("/api/users/me", """{"user_id":"u1","name":"Anna","is_phone_verified":true,"is_creator":true,"styx":0}""")
        vm.viewModelScope.launch { vm.submitCreatorApplication("Ich zeichne Comics.", 24, "anna@example.org", null, listOf("art")) }
        app.waitUntil("the success") { vm.creatorApplicationSuccess.value && vm.currentUser.value?.styx == 0 }
    }
}
