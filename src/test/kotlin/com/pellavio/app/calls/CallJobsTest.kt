/*
 * Runs voice calls end to end between the signed-in app and a CallPeer whose listener is the
 * server end of the app's WebSocket, so every signalling frame the app sends lands in the peer's
 * frames and every frame the peer sends reaches the app. Each test first waits until both ends see
 * the socket, then drives the call through the view model or the Compose screens. It then checks
 * the frames the peer received, the view model's call state and the call log rows that the message
 * DAO holds with media type call. Ring and no-answer timeouts are reached by idling Robolectric's
 * main looper forward, not by waiting in real time.
 */
package com.pellavio.app.calls

import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import com.pellavio.app.IncomingCallStore
import com.pellavio.app.LetheFcmService
import com.pellavio.app.R
import com.pellavio.app.WebSocketKeepaliveService
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.MainViewModel.CallState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Voice calls between the app and a second client, signalled through the app's WebSocket to the
 * MockWebServer: outgoing (connect, hang up, no answer) and incoming (accept, decline, ring out),
 * each ending with its entry in the call log; a call in the background starts the keepalive service.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallJobsTest {
    @get:Rule
    val app = SignedInApp()
    /**
     * The rule property is initialized first, so its context exists here; the tests set the peer's
     * answers flag, and push tests read its heldOffer.
     */
    private val peer = CallPeer(app.context)

    init {
        // Registered in init so the upgrade is in place before the rule signs in and the app
        // connects; every connection to the user's socket path gets the peer's listener as its
        // server side.
        app.answer("/ws/${SignedInApp.USER_ID}") { MockResponse().withWebSocketUpgrade(peer.listener) }
    }

    /**
     * Both ends must see the connection: the peer's socket is set only in its onOpen, while the
     * app's manager reports its own side, and tests start signalling only once both hold.
     */
    private fun connected() {
        app.awaitSignedIn()
        app.waitUntil("the app's WebSocket") { peer.socket != null && app.viewModel.webSocketManager.isConnected() }
    }

    /**
     * Reads all messages in a blocking call and keeps only call entries; the result is in whatever
     * order the DAO returns.
     */
    private fun callLog(): List<MessageEntity> = runBlocking { app.viewModel.messageDao.getAllMessages() }.filter { it.mediaType == "call" }

    /**
     * Returns at least count call entries sorted by localId, so tests can compare the types of
     * several logged calls in sequence; waitForIdle inside the check lets the screens recompose
     * and write their entries.
     */
    private fun awaitLog(count: Int): List<MessageEntity> {
        // The call screens log a call the partner ended once they recompose (LeaveWhenCallEnds).
        app.waitUntil("$count call log entries") { app.compose.waitForIdle(); callLog().size >= count }
        return callLog().sortedBy { it.localId }
    }

    /**
     * Reads the type field from the entry's JSON content; a null content throws and so fails the
     * test.
     */
    private fun MessageEntity.type() = JSONObject(content!!).getString("type")

    @Test
    fun outgoingVoiceCallConnectsAndHangUpLogsItsDuration() {
        connected()
        // Started on the UI thread; the peer answers the offer because its answers flag is true by
        // default.
        app.compose.runOnUiThread { app.viewModel.startVoiceCall("bob") }
        app.waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
        // single() also asserts that exactly one offer was sent.
        assertEquals("VOICE", peer.sent("call_offer").single().getJSONObject("payload").getString("call_type"))
        // The active call opened the voice call screen by itself, and its timer runs.
        app.compose.onNodeWithText("bob").assertExists()
        // Each poll advances the Compose test clock by 500 ms; the check passes once the timer
        // text reads 0:01.
        app.waitUntil("the call timer") { app.compose.mainClock.advanceTimeBy(500); app.compose.onAllNodesWithText("0:01").fetchSemanticsNodes().isNotEmpty() }

        app.compose.onNodeWithContentDescription("Auflegen").performClick()
        app.waitUntil("call_end to bob") { peer.sent("call_end").isNotEmpty() }
        assertEquals(CallState.ENDED, app.viewModel.callState.value)
        val entry = awaitLog(1).single()
        val json = JSONObject(entry.content!!)
        // An outgoing call is logged in the partner's chat, with the app's user u1 as sender and
        // bob as receiver; the incoming test below expects sender and receiver reversed.
        assertEquals(listOf("bob", "u1", "bob"), listOf(entry.chatId, entry.senderId, entry.receiverId))
        assertEquals("ended" to "VOICE", json.getString("type") to json.getString("call_type"))
        // After hang-up the view model no longer names an active call partner.
        assertEquals(null, app.viewModel.activeCallPartnerId.value)
    }

    @Test
    fun theChatsCallButtonReturnsToTheRunningVoiceCallAndItsTime() {
        app.awaitContactList()
        connected()
        // The contact gives bob a chat with a name, which the deep link then opens.
        runBlocking { app.viewModel.contactDao.insertContact(ContactEntity(userId = "bob", fakeNumber = "+491709999", username = "Bob B.")) }
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("bob", "chat") }
        app.waitUntil("the chat's call button") { app.compose.onAllNodesWithContentDescription("Anrufen").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Anrufen").performClick()
        app.compose.onNodeWithText("Sprachanruf").performClick()
        app.waitUntil("the connected call on its screen") {
            app.compose.waitForIdle()
            app.viewModel.callState.value == CallState.CONNECTED && app.compose.onAllNodesWithContentDescription("Auflegen").fetchSemanticsNodes().isNotEmpty()
        }
        // Measured on the real clock against the view model's connect time, so the call has run a
        // full second before the test leaves its screen.
        app.waitUntil("a second of the call") { System.currentTimeMillis() - app.viewModel.callConnectedAtMs >= 1000 }

        // Back in the chat, the call button leads to the voice call screen, which goes on counting.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitUntil("the chat") { app.compose.waitForIdle(); app.compose.onAllNodesWithContentDescription("Anrufen").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Anrufen").performClick()
        val voice = app.context.getString(R.string.video_call_voice)
        app.waitUntil("the voice call screen") { app.compose.waitForIdle(); app.compose.onAllNodesWithText(voice).fetchSemanticsNodes().isNotEmpty() }
        // A timer that had started over would show 0:00 here; the screen must show the running
        // call's time.
        assertTrue(app.compose.onAllNodesWithText("0:00").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aCallInTheBackgroundKeepsTheChatSocketOpen() {
        connected()
        app.compose.runOnUiThread { app.viewModel.startVoiceCall("bob") }
        app.waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
        // Marking the app as background during a connected call must start the keepalive service.
        app.compose.runOnUiThread { app.viewModel.setAppInForeground(false) }
        // Drains Robolectric's queue of started services into class names; the list is also the
        // assertion message, so a failure shows what was started.
        val started = generateSequence { shadowOf(app.context as Application).nextStartedService }.map { it.component?.className }.toList()
        assertTrue("$started", WebSocketKeepaliveService::class.java.name in started)
    }

    /** Anna calls Bob, whose side does not answer; the offer has gone out. */
    private fun callUnanswered() {
        // With answers off, the peer records the offer but builds no client, so no answer comes
        // back and the call stays CALLING.
        peer.answers = false
        connected()
        app.compose.runOnUiThread { app.viewModel.startVoiceCall("bob") }
        app.waitUntil("the offer") { peer.sent("call_offer").isNotEmpty() }
    }

    @Test
    fun unansweredOutgoingCallEndsAfterSixtySeconds() {
        callUnanswered()
        assertEquals(CallState.CALLING, app.viewModel.callState.value)

        // Moves the main looper sixty seconds forward so the app's no-answer timeout fires at
        // once.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        app.waitUntil("call_end to bob") { peer.sent("call_end").isNotEmpty() }
        assertEquals("no_answer", awaitLog(1).single().type())
        assertEquals(CallState.ENDED, app.viewModel.callState.value)
    }

    @Test
    fun outgoingCallDeclinedIsLoggedAsDeclined() {
        callUnanswered()
        // The peer ends the ringing call with reason declined; the app must log it under that
        // type.
        peer.send("call_end", mapOf("reason" to "declined"))
        assertEquals("declined", awaitLog(1).single().type())
    }

    @Test
    fun droppedConnectionEndsTheCallForThePartnerToo() {
        connected()
        app.compose.runOnUiThread { app.viewModel.startVoiceCall("bob") }
        app.waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
        // Disposes the peer's client without sending any frame, so only the app's own connection
        // monitoring can notice the loss and send call_end.
        peer.drop()
        // ICE gives up about ten seconds after the transport is gone.
        app.waitUntil("call_end to bob") { peer.sent("call_end").isNotEmpty() }
        assertEquals(CallState.ENDED, app.viewModel.callState.value)
    }

    @Test
    fun droppedConnectionEndsAnAnsweredCallToo() {
        connected()
        // The peer places the call, and its offer carries caller_name Bob B.
        peer.call("VOICE", "Bob B.")
        app.waitUntil("the incoming call") { app.viewModel.incomingCall.value != null }
        app.compose.runOnUiThread { app.viewModel.acceptCall() }
        app.waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
        peer.drop()
        app.waitUntil("call_end to bob") { peer.sent("call_end").isNotEmpty() }
        assertEquals(CallState.ENDED, app.viewModel.callState.value)
    }

    @Test
    fun incomingCallIsAcceptedOnItsScreenAndLoggedWhenThePartnerHangsUp() {
        connected()
        // A 1:1 offer carries no caller name: the ringing screen shows the contact's.
        runBlocking { app.viewModel.contactDao.insertContact(ContactEntity(userId = "bob", fakeNumber = "+491709999", username = "Bob B.")) }
        // A null name leaves caller_name out of the offer payload, so the shown name can only come
        // from the contact inserted above.
        peer.call("VOICE", null)
        app.waitUntil("the incoming call screen") { app.viewModel.incomingCall.value != null }
        app.compose.onNodeWithText("Bob B.").assertExists()
        app.compose.onNodeWithContentDescription("Annehmen").performClick()
        app.waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }

        // An empty payload ends the call with no reason, which the app logs as ended.
        peer.send("call_end", emptyMap())
        val entry = awaitLog(1).single()
        // For an incoming call, bob is the sender and u1 the receiver, the reverse of the outgoing
        // entry.
        assertEquals(listOf("bob", "bob", "u1"), listOf(entry.chatId, entry.senderId, entry.receiverId))
        assertEquals("ended", entry.type())
    }

    @Test
    fun callPushedToTheFcmServiceRingsAndIsAnswered() {
        connected()
        // viaPush keeps the offer in heldOffer instead of sending it, while ICE candidates still
        // go over the socket.
        peer.call("VOICE", "Bob B.", viaPush = true)
        app.waitUntil("the offer") { peer.heldOffer != null }
        // A service built by Robolectric receives the push as a RemoteMessage whose data are the
        // string fields of the Bundle.
        val service = Robolectric.buildService(LetheFcmService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "call_offer"); putString("sender_id", "bob"); putString("sender_name", "Bob B.")
            putString("sdp", peer.heldOffer)
        }))
        app.waitUntil("the call taken from the push") { app.viewModel.incomingCall.value != null }
        val nm = app.context.getSystemService(NotificationManager::class.java)!!
        // The push must post a notification; accepting below must remove it and leave
        // IncomingCallStore empty.
        assertTrue(shadowOf(nm).allNotifications.isNotEmpty())
        app.compose.onNodeWithText("Bob B.").assertExists()

        app.compose.onNodeWithContentDescription("Annehmen").performClick()
        app.waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
        assertEquals(null, IncomingCallStore.peek())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun iceCandidatePushedBeforeTheSocketOpensWaitsForTheCall() {
        // Only signed in, with no wait for the socket, so the candidate arrives by push before any
        // call exists.
        app.awaitSignedIn()
        Robolectric.buildService(LetheFcmService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "ice_candidate"); putString("sender_id", "bob"); putString("sdp_mid", "0"); putString("candidate", "candidate:1")
        }))
        // The candidate must be kept in the view model's pending list for a later call.
        app.waitUntil("the candidate kept for the call") { app.viewModel.pendingRemoteIceCandidates.isNotEmpty() }
    }

    @Test
    fun declinedAndRungOutIncomingCallsAreLogged() {
        connected()
        peer.call("VOICE", "Bob B.")
        app.waitUntil("the incoming call screen") { app.viewModel.incomingCall.value != null }
        app.compose.onNodeWithContentDescription("Ablehnen").performClick()
        app.waitUntil("the refusal") { peer.sent("call_end").isNotEmpty() }
        assertEquals("declined", peer.sent("call_end").single().getJSONObject("payload").getString("reason"))
        assertEquals("declined", awaitLog(1).single().type())

        peer.call("VOICE", "Bob B.")
        app.waitUntil("the second ring") { app.viewModel.incomingCall.value != null }
        // Skips the second call's ring time so it rings out unanswered.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        app.waitUntil("the ring to end") { app.viewModel.incomingCall.value == null }
        // The refusal of the rung-out call reaches the caller over the socket a moment later.
        app.waitUntil("the second call_end") { peer.sent("call_end").size == 2 }
        // Sorted by localId, the first call's entry comes first: declined, then missed.
        assertEquals(listOf("declined", "missed"), awaitLog(2).map { it.type() })
    }

    @Test
    fun aDeclinedCallsCandidatesDoNotGoToTheNextCall() {
        connected()
        peer.call("VOICE", "Bob B.")
        app.waitUntil("the ringing call's candidates") { app.viewModel.incomingCall.value != null && app.viewModel.pendingRemoteIceCandidates.isNotEmpty() }
        // Copied to a list, so later changes to the pending list do not alter this snapshot.
        val first = app.viewModel.pendingRemoteIceCandidates.toList()
        app.compose.onNodeWithContentDescription("Ablehnen").performClick()
        app.waitUntil("the refusal") { peer.sent("call_end").isNotEmpty() }

        peer.call("VOICE", "Bob B.")
        app.waitUntil("the second call's candidates") { app.viewModel.incomingCall.value != null && app.viewModel.pendingRemoteIceCandidates.isNotEmpty() }
        // Compared by equality: none of the declined call's candidates may still be pending for
        // the second call.
        assertTrue(app.viewModel.pendingRemoteIceCandidates.toList().none { it in first })
        app.compose.onNodeWithContentDescription("Annehmen").performClick()
        app.waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
    }
}
