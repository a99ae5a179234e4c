/*
 * Checks call recording consent in both directions over a connected voice call with CallPeer. The
 * test inspects the recording frames the peer receives, while frames the peer sends play the
 * partner's consent, requests and own recordings. The test server answers a recording start with
 * an id, a WHIP base on the same server and one path per side, and answers a stop with an empty
 * body. App state is read from the view model's isCallRecording, activeRecordingId and
 * isRecordingStarter. What the user sees is read from toasts and the consent dialog.
 */
package com.pellavio.app.calls

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.MainViewModel.CallState
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * Recording a connected voice call from the call screen's record button: the partner is asked and
 * only his consent starts the server recording; he is told where to publish his side, and the same
 * button stops it again. The partner's recording is published to only once the app consented.
 * (No media: the stand-in engine has no microphone, so nothing is published by WHIP.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallRecordingTest {
    @get:Rule
    val app = SignedInApp()
    private val peer = CallPeer(app.context)

    init {
        app.answer("/ws/${SignedInApp.USER_ID}") { MockResponse().withWebSocketUpgrade(peer.listener) }
        app.answer("/api/calls/recordings/start") {
            // The start answer gives recording id r1 and partner_path rec/r1/bob; the first test
            // expects exactly these two values to be forwarded to the partner.
            MockResponse().setBody("""{"recording_id":"r1","whip_base":"${app.server.url("/whip")}","self_path":"rec/r1/u1","partner_path":"rec/r1/bob"}""")
        }
        app.answer("/api/calls/recordings/stop", "")
    }

    /**
     * Keeps the call_recording frames the peer received whose payload active flag matches, so
     * start and stop announcements can be told apart.
     */
    private fun recordings(active: Boolean) = peer.sent("call_recording").filter { it.getJSONObject("payload").getBoolean("active") == active }

    /**
     * Waits, letting Compose settle on each poll, until a node with this description exists, then
     * clicks it; the record and stop buttons appear only after state changes, and the click needs
     * exactly one match.
     */
    private fun tap(description: String) {
        app.waitUntil(description) { app.compose.waitForIdle(); app.compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription(description).performClick()
    }

    /**
     * Both socket ends up, then an outgoing voice call to bob, waited on until CONNECTED.
     */
    private fun connectedCall() {
        app.awaitSignedIn()
        app.waitUntil("the app's WebSocket") { peer.socket != null && app.viewModel.webSocketManager.isConnected() }
        app.compose.runOnUiThread { app.viewModel.startVoiceCall("bob") }
        app.waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
    }

    private fun consentDialogShown() = app.compose.onAllNodesWithText("Anruf aufzeichnen?").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun recordButtonAsksThePartnerStartsOnConsentAndStopsTheRecording() {
        connectedCall()
        tap("Anruf aufzeichnen")
        app.waitUntil("the request") { peer.sent("call_recording_request").isNotEmpty() }
        peer.send("call_recording_consent", mapOf("accepted" to false))
        app.waitUntil("the refusal shown") { app.compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Aufzeichnung abgelehnt" }
        // A refusal must neither call the start endpoint nor set the recording flag; it only shows
        // a toast.
        assertTrue(app.sent("POST /api/calls/recordings/start").isEmpty())
        assertFalse(app.viewModel.isCallRecording.value)

        tap("Anruf aufzeichnen")
        app.waitUntil("the second request") { peer.sent("call_recording_request").size == 2 }
        peer.send("call_recording_consent", mapOf("accepted" to true))
        app.waitUntil("the partner told") { recordings(true).isNotEmpty() }
        val started = recordings(true).single().getJSONObject("payload")
        assertEquals(listOf("r1", "rec/r1/bob"), listOf(started.getString("recording_id"), started.getString("partner_path")))
        val body = JSONObject(app.sent("POST /api/calls/recordings/start").single().body.readUtf8())
        // The start request names the partner and the call type.
        assertEquals("bob" to "VOICE", body.getString("partner_id") to body.getString("call_type"))
        app.waitUntil("the recording shown") {
            app.compose.waitForIdle()
            app.compose.onAllNodesWithText("Aufnahme").fetchSemanticsNodes().isNotEmpty() && ShadowToast.getTextOfLatestToast() == "Aufzeichnung gestartet"
        }

        tap("Aufzeichnung stoppen")
        // Stopping must both call the stop endpoint and send the partner a call_recording frame
        // with active false.
        app.waitUntil("the stop") { app.sent("POST /api/calls/recordings/stop").isNotEmpty() && recordings(false).isNotEmpty() }
        assertEquals("r1", JSONObject(app.sent("POST /api/calls/recordings/stop").single().body.readUtf8()).getString("recording_id"))
        assertFalse(app.viewModel.isCallRecording.value)
    }

    @Test
    fun partnersRecordingIsPublishedToOnlyAfterConsent() {
        connectedCall()
        // Sends the partner's recording announcement with id r2 and the path the app would publish
        // its side to.
        fun partnerRecords(active: Boolean) = peer.send("call_recording",
            mapOf("active" to active, "recording_id" to "r2", "whip_base" to app.server.url("/whip").toString(), "partner_path" to "rec/r2/u1"))
        // Unasked, the app only shows that it is recorded.
        partnerRecords(true)
        // The announcement alone sets isCallRecording but leaves activeRecordingId null because
        // the app has not consented; this request then opens the consent dialog.
        peer.send("call_recording_request", emptyMap())
        app.waitUntil("the consent dialog") { app.compose.waitForIdle(); consentDialogShown() }
        assertTrue(app.viewModel.isCallRecording.value)
        assertEquals(null, app.viewModel.activeRecordingId)
        // A request nobody answers lapses after 30 seconds.
        partnerRecords(false)
        app.waitUntil("the partner's recording ended") { !app.viewModel.isCallRecording.value }
        // Idles the main looper past the thirty-second lapse so the unanswered dialog closes.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        app.waitUntil("the dialog gone") { app.compose.waitForIdle(); !consentDialogShown() }

        peer.send("call_recording_request", emptyMap())
        app.waitUntil("the consent dialog again") { app.compose.waitForIdle(); consentDialogShown() }
        app.compose.onNodeWithText("Zustimmen").performClick()
        app.waitUntil("the consent") { peer.sent("call_recording_consent").isNotEmpty() }
        assertTrue(peer.sent("call_recording_consent").single().getJSONObject("payload").getBoolean("accepted"))
        partnerRecords(true)
        // After consent, the same announcement also sets the app's recording id to r2.
        app.waitUntil("the partner's recording") { app.viewModel.activeRecordingId == "r2" && app.viewModel.isCallRecording.value }
        // The app did not start this recording, so it is not its starter.
        assertFalse(app.viewModel.isRecordingStarter)
        // His button, not ours, ends it.
        tap("Aufzeichnung stoppen")
        // Idling first lets the click handler run, so the checks below see its result: no stop
        // request and the recording still on.
        app.compose.waitForIdle()
        assertTrue(app.sent("POST /api/calls/recordings/stop").isEmpty())
        assertTrue(app.viewModel.isCallRecording.value)
    }
}
