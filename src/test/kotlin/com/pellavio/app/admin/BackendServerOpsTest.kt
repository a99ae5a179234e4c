/*
 * Walks the unlocked backend's server tab through its UI, with stubbed admin routes whose answers
 * change on later calls to model the server's own state. Every test first runs openBackend, which
 * unlocks with the panel password and waits for the instance list, the server info row and a
 * status request, so no tap lands on a screen still loading. Actions that need a confirmation go
 * through confirmInDialog, and outcomes are read as shown text, toasts or recorded requests. The
 * restart wait and the backup polling advance only when the test moves the main looper on by hand.
 */
package com.pellavio.app.admin

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The server operations of the unlocked backend's server tab, tapped as an admin does: restart with the
 * console following the server back, relay restart, database repair, a backup instance and failover.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendServerOpsTest {
    @get:Rule
    val app = SignedInApp(meJson = """{"user_id":"u1","name":"Anna","is_phone_verified":true,"is_admin":true}""")

    // The server's own state: the first restart and the first repair are refused; the backup runs once started.
    private val restarts = AtomicInteger()
    private val heals = AtomicInteger()
    /**
     * Volatile because the mock server's request thread sets it in the start answer and reads it
     * in the instances answer.
     */
    @Volatile private var backupOnline = false

    init {
        app.answer("/api/admin/panel-password/verify", "")
        app.answer("/api/admin/status", """{"server":"online","turn":"offline"}""")
        app.answer("/api/admin/server-info", """{"version":"2.4","uptime_seconds":7200,"active_connections":3}""")
        // This answer is built per request, so b1 reports offline until the start route has set
        // backupOnline, and online from then on.
        app.answer("/api/admin/instances") {
            MockResponse().setBody("""{"instances":[{"id":"1","port":8080,"online":true,"type":"primary"},""" +
                """{"id":"b1","port":8081,"online":$backupOnline,"type":"backup"}]}""")
        }
        app.answer("/api/admin/backup-instances/b1/start") { backupOnline = true; MockResponse() }
        // getAndIncrement returns 0 only on the first call, so the first restart gets 403 and
        // every later one 204; the repair below works the same way with 500.
        app.answer("/api/admin/restart") { MockResponse().setResponseCode(if (restarts.getAndIncrement() == 0) 403 else 204) }
        app.answer("/api/admin/heal-database") { MockResponse().setResponseCode(if (heals.getAndIncrement() == 0) 500 else 204) }
        // The relay restart always fails with 503 and a detail; the toast expected later carries
        // the app's own failure text, not this detail.
        app.answer("/api/admin/turn/restart", """{"detail":"Kein TURN-Server"}""", code = 503)
        app.answer("/api/admin/failover/status", """{"output":"Primär: online\n\nBackup: b1 bereit"}""")
        app.answer("/api/admin/failover/promote", """{"output":"FAILOVER: b1 ist jetzt primär"}""")
        app.answer("/api/admin/logs", """{"lines":["Neustart angefordert"]}""")
    }

    private fun shown(text: String) = app.compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Compose is idled on each poll so that recompositions from finished requests are applied
     * before the text check.
     */
    private fun waitShown(text: String) = app.waitUntil(text) { app.compose.waitForIdle(); shown(text) }

    /** Opens the backend from the menu and unlocks it; waits until its server tab has loaded the instances. */
    private fun openBackend() {
        app.awaitContactList()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("Backend-Einstellungen").performScrollTo().performClick()
        app.waitUntil("the password dialog") { app.compose.waitForIdle(); app.compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, so the dialog's password field must be the only text
        // field on screen.
        app.compose.onNode(hasSetTextAction()).performTextInput("geheim123")
        app.compose.onNodeWithText("Entsperren").performClick()
        waitShown("Backup b1 (Port 8081)")
        // The server's info row comes above the server's buttons once loaded: a tap while it comes would miss.
        waitShown("Server 2.4")
        // The restart test counts status requests from here on, so the first status load must
        // already be in.
        app.waitUntil("the status load") { app.sent("GET /api/admin/status").isNotEmpty() }
    }

    /**
     * ShadowToast keeps only the latest toast's text, so each wait matches one toast at a time.
     */
    private fun waitToast(text: String) = app.waitUntil(text) { app.compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    private fun confirmInDialog(text: String) {
        // Limited to dialog descendants, because the same label, such as Neustart, also stands on
        // the tab's own button.
        val button = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())
        app.waitUntil("the dialog") { app.compose.waitForIdle(); app.compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(button).performClick()
    }

    @Test
    fun aRefusedRestartStopsAndAnAcceptedOneWaitsUntilTheServerAnswersAgain() {
        openBackend()
        // Index 0 is the server restart; index 1, further down, is the relay restart used in the
        // last test.
        app.compose.onAllNodesWithText("Neustart")[0].performScrollTo().performClick()
        confirmInDialog("Neustart")
        waitShown("Neustart abgelehnt (HTTP 403)")
        // Status requests so far, so the check below can show that the accepted restart polls the
        // status again.
        val polls = app.sent("GET /api/admin/status").size

        app.compose.onAllNodesWithText("Neustart")[0].performScrollTo().performClick()
        confirmInDialog("Neustart")
        waitShown("Befehl gesendet")
        // The console waits for the restarting server (10 s, then polls every 2 s) and then fetches fresh logs.
        app.waitUntil("the server back online and its fresh logs") {
            // Each poll moves the main looper on by one second, so the 10-second wait and the
            // 2-second status polls pass in test time.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            app.compose.waitForIdle()
            shown("Server wieder online") && app.viewModel.adminLogs.value == listOf("Neustart angefordert")
        }
        // After the server is back, the console loads 40 log lines, not the 100 the log screen
        // asks for.
        assertTrue(app.sent("GET /api/admin/logs").single().path!!.endsWith("lines=40"))
        assertTrue(app.sent("GET /api/admin/status").size > polls)
        // Both taps reached the server: the refused restart and the accepted one.
        assertEquals(2, app.sent("POST /api/admin/restart").size)
    }

    @Test
    fun theServerLogLoadsWhenItOpens() {
        openBackend()
        // The log's open button sits in its row, beside the title and the hint below it.
        val hint = app.compose.onNodeWithText("Tippen zum Öffnen").performScrollTo().fetchSemanticsNode().boundsInRoot
        val title = app.compose.onNodeWithText("Server-Log").fetchSemanticsNode().boundsInRoot
        // Any clickable node whose vertical centre lies between the title's top and the hint's
        // bottom counts as the row's open button; onNode fails if more than one matches.
        app.compose.onNode(hasClickAction() and SemanticsMatcher("in the Server-Log row") { it.boundsInRoot.center.y in title.top..hint.bottom })
            .performClick()
        waitShown("Neustart angefordert")
        assertTrue(app.sent("GET /api/admin/logs").single().path!!.endsWith("lines=100"))
    }

    @Test
    fun serverTabStartsABackupRunsFailoverRepairsTheDatabaseAndReportsTheRelay() {
        openBackend()
        // Only the stopped backup offers a start; once the server reports it running, it offers a stop.
        app.compose.onNodeWithText("Start").performScrollTo().performClick()
        app.waitUntil("the backup running") {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            app.compose.waitForIdle()
            // With b1 running, two instances show Stop: the primary and b1, which offered Start
            // before.
            app.compose.onAllNodesWithText("Stop").fetchSemanticsNodes().size == 2
        }
        // The start request carries the signed-in token, whose header ends in tok-1.
        assertTrue(app.sent("POST /api/admin/backup-instances/b1/start").single().getHeader("Authorization")!!.endsWith("tok-1"))

        // Matched together with a click action, so that the failover's Status button is taken
        // rather than some other text reading Status.
        app.compose.onNode(hasText("Status") and hasClickAction()).performScrollTo().performClick()
        waitShown("Backup: b1 bereit")
        assertTrue(shown("Primär: online"))
        // Promote runs only once confirmed.
        app.compose.onNodeWithText("Promote").performScrollTo().performClick()
        confirmInDialog("Ja, übernehmen")
        waitShown("FAILOVER: b1 ist jetzt primär")
        assertEquals(1, app.sent("POST /api/admin/failover/promote").size)

        val heal = app.compose.onNodeWithText("Datenbank prüfen", substring = true)
        heal.performScrollTo().performClick()
        waitToast("Fehler: 500")
        // The second repair gets 204, so the same button now reports success.
        heal.performClick()
        waitToast("Datenbank repariert ✓")

        app.compose.onAllNodesWithText("Neustart")[1].performScrollTo().performClick()
        confirmInDialog("TURN-Server neu starten")
        waitToast("TURN-Neustart fehlgeschlagen.")
    }
}
