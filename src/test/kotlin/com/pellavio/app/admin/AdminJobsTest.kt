/*
 * Calls the admin functions of the signed-in app's view model directly, as the backend's buttons
 * would, against stubbed admin routes. It then checks both the view model's state flows and the
 * requests the server received. The user comes from a me-answer with is_admin true, and every
 * route is registered in init before the rule starts the app. The calls return before their
 * network work is done, so each test waits on a flow value or a recorded request with waitUntil
 * before reading the request's path or body. Some routes answer with error codes, so the refusal
 * messages are checked too.
 */
package com.pellavio.app.admin

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavio.app.LetheLogger
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.screens.LumisType
import com.pellavio.app.ui.loadAdminLogs
import com.pellavio.app.ui.setDiamondRate
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The admin jobs behind the unlocked backend, each as the backend's buttons call the view model, against the
 * answers of the server's admin routes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminJobsTest {
    @get:Rule
    val app = SignedInApp(meJson = """{"user_id":"u1","name":"Anna","is_phone_verified":true,"is_admin":true}""")

    init {
        app.answer("/api/admin/users", """[{"id":"u2","name":"Bob","fake_number":"1002","is_blocked":false}]""")
        app.answer("/api/admin/users/u2/block", "")
        // The 500 answer carries a detail body, yet the expected message below holds only the
        // status code, not the detail.
        app.answer("/api/admin/users/u3/block", """{"detail":"kaputt"}""", code = 500)
        app.answer("/api/admin/support-tickets", """[{"id":"t1","title":"Kein Ton","description":"Hilfe","status":"open"}]""")
        app.answer("/api/admin/support-tickets/t1/reply", "")
        app.answer("/api/admin/creator-applications*", "[]")
        app.answer("/api/admin/creator-applications/a1/review", "")
        // a2's review answers 404 with an empty body, which the view model reports as "Fehler
        // 404", without the colon the block message uses.
        app.answer("/api/admin/creator-applications/a2/review", "", code = 404)
        app.answer("/api/admin/reports", """[{"id":"r1","reporter_id":"u2","status":"open"}]""")
        app.answer("/api/admin/reports/r1/status", "")
        app.answer("/api/admin/announce", """{"sent_to":5}""")
        app.answer("/api/admin/lumis", "")
        app.answer("/api/admin/diamond-rate", """{"diamond_to_euro_rate":0.02}""")
        // The server settings route always answers 500, so the Only-Iris switch must end up false
        // after the call.
        app.answer("/api/admin/server-settings", "", code = 500)
        app.answer("/api/admin/logs", """{"lines":["start","bereit"]}""")
    }

    @Test
    fun adminFindsAUserAndBlocksIt() {
        app.awaitSignedIn()
        val vm = app.viewModel
        vm.adminSearchUsers("bob")
        app.waitUntil("the search result") { vm.adminSearchResults.value.singleOrNull()?.name == "Bob" }
        // The search term travels as the query parameter q; path holds the path with its query, so
        // its end is checked.
        assertTrue(app.sent("GET /api/admin/users").single().path!!.endsWith("q=bob"))

        vm.adminBlockUser("u2")
        // single() also asserts that the list still holds exactly one row after the block, now
        // with isBlocked set.
        app.waitUntil("the block") { vm.adminSearchResults.value.single().isBlocked }
        assertEquals("User gesperrt ✓", vm.adminActionMessage.value)
        // A refused block says so and changes no row.
        vm.adminBlockUser("u3")
        app.waitUntil("the refusal") { vm.adminActionMessage.value == "Fehler: 500" }
    }

    @Test
    fun adminAnswersASupportTicketAndTheListReloads() {
        app.awaitSignedIn()
        val vm = app.viewModel
        vm.loadAdminSupportTickets("open")
        app.waitUntil("the tickets") { vm.adminSupportTickets.value.singleOrNull()?.title == "Kein Ton" }
        vm.adminReplySupportTicket("t1", "Bitte neu starten", "closed")
        app.waitUntil("the reply") { vm.adminSupportActionMessage.value == "Antwort gesendet" }
        val body = app.sent("POST /api/admin/support-tickets/t1/reply").single().body.readUtf8()
        assertTrue(body, body.contains("\"reply\":\"Bitte neu starten\"") && body.contains("\"new_status\":\"closed\""))
        // Two GETs in all, the first from loadAdminSupportTickets and the second the reload after
        // the reply; waiting on the count shows that the reply triggers the reload.
        app.waitUntil("the reload") { app.sent("GET /api/admin/support-tickets").size == 2 }
    }

    @Test
    fun adminReviewsCreatorApplicationsAndReports() {
        app.awaitSignedIn()
        val vm = app.viewModel
        vm.adminApproveCreatorApplication("a1")
        app.waitUntil("the approval") { vm.adminCreatorApplicationActionMessage.value == "Bewerbung genehmigt." }
        // The review is sent as the plain body action=approve, not as JSON like the other admin
        // bodies.
        assertEquals("action=approve", app.sent("POST /api/admin/creator-applications/a1/review").single().body.readUtf8())
        vm.adminApproveCreatorApplication("a2")
        app.waitUntil("the refusal") { vm.adminCreatorApplicationActionMessage.value == "Fehler 404" }

        vm.adminUpdateReportStatus("r1", "dismissed")
        // No reports were loaded before this, so a single r1 row appearing shows that the status
        // change reloads the report list.
        app.waitUntil("the reports reload") { vm.adminUserReports.value.singleOrNull()?.id == "r1" }
        assertEquals("""{"status":"dismissed"}""", app.sent("PUT /api/admin/reports/r1/status").single().body.readUtf8())
    }

    @Test
    fun adminSendsAnnouncementsAndGlobalLumis() {
        app.awaitSignedIn()
        val vm = app.viewModel
        var sentTo = -1
        // sendSms becomes via_sms in the body; onSuccess receives the sent_to count 5 from the
        // answer, and sentTo starts at -1 so that a callback never called cannot satisfy the wait.
        vm.adminSendAnnouncement("creators", null, "Neue Funktionen", true, sendSms = true, onSuccess = { sentTo = it }, onError = {})
        app.waitUntil("the announcement") { sentTo == 5 }
        val body = app.sent("POST /api/admin/announce").single().body.readUtf8()
        assertTrue(body, body.contains("\"target_type\":\"creators\"") && body.contains("\"content\":\"Neue Funktionen\"") && body.contains("\"via_sms\":true"))

        vm.sendAdminGlobalLumis(LumisType.SNOW)
        app.waitUntil("the lumis") { app.sent("POST /api/admin/lumis").isNotEmpty() }
        // The lumis type is sent by its enum name, SNOW.
        assertEquals("""{"lumis_type":"SNOW"}""", app.sent("POST /api/admin/lumis").single().body.readUtf8())
    }

    @Test
    fun adminSetsTheDiamondRateAndARefusedPushSettingIsNotKept() {
        app.awaitSignedIn()
        val vm = app.viewModel
        var ok: Boolean? = null
        // setDiamondRate is a suspend extension, so it is launched in the view model's own scope;
        // its callback reports whether the update succeeded.
        vm.viewModelScope.launch { vm.setDiamondRate(0.02) { ok = it } }
        app.waitUntil("the rate") { ok == true }
        assertEquals(0.02, vm.diamondToEuroRate.value, 0.0)
        assertEquals("""{"diamond_to_euro_rate":0.02}""", app.sent("PUT /api/admin/diamond-rate").single().body.readUtf8())

        vm.setOnlyIrisMode(true)
        app.waitUntil("the settings call") { app.sent("PUT /api/admin/server-settings").isNotEmpty() }
        // Waiting for the settings call first ensures that the false flag checked below is read
        // after the refusal, not before the switch was ever sent.
        app.waitUntil("the error") { vm.statusMessage.value?.startsWith("Fehler") == true }
        assertFalse(vm.onlyIrisMode.value)
    }

    @Test
    fun adminReadsServerLogsAndTheAppLogOpensFromTheSettings() {
        app.awaitSignedIn()
        val vm = app.viewModel
        // loadAdminLogs is a suspend extension as well; its argument 100 appears as lines=100 in
        // the query.
        vm.viewModelScope.launch { vm.loadAdminLogs(100) }
        app.waitUntil("the server log") { vm.adminLogs.value == listOf("start", "bereit") }
        assertTrue(app.sent("GET /api/admin/logs").single().path!!.endsWith("lines=100"))

        // A line written through the app's logger must show up in the app log screen reached from
        // the settings.
        LetheLogger.i("TEST", "Protokollzeile 42")
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("App-Einstellungen").performClick()
        app.compose.waitForIdle()
        // The entry may lie outside the visible area, so it is scrolled to before the click.
        app.compose.onNodeWithText("App-Protokolle").performScrollTo().performClick()
        app.waitUntil("the log line") { app.compose.onAllNodes(hasText("Protokollzeile 42", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
