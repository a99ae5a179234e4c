/*
 * Runs a group voice call with two CallPeer objects behind one WebSocket. On open, the relay gives
 * both peers the same socket, and it routes each app frame by its receiver_id. The members
 * endpoint lists u1, bob and carl, and group g1 is stored before the call starts. Tests check the
 * offer payloads, the view model's added participants and clients, and how ending or dropping one
 * leg affects the call.
 */
package com.pellavio.app.calls

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.webrtc.WebRtcClient
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.MainViewModel.CallState
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A call in a group: the first other member is rung; once that call stands, the other members are
 * called into it with the group and the people already in the call.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupCallTest {
    @get:Rule
    val app = SignedInApp()
    private val bob = CallPeer(app.context, "bob")
    private val carl = CallPeer(app.context, "carl")

    /** The server's relay: each frame goes to the member it is addressed to. */
    private val relay = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Both peers hold the same server socket, so either can send to the app; waiting on
            // bob's socket therefore covers carl's too.
            bob.listener.onOpen(webSocket, response)
            carl.listener.onOpen(webSocket, response)
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            (if (JSONObject(text).optString("receiver_id") == "carl") carl else bob).listener.onMessage(webSocket, text)
        }
    }

    init {
        app.answer("/ws/${SignedInApp.USER_ID}") { MockResponse().withWebSocketUpgrade(relay) }
        app.answer("/api/groups/g1/members", """[{"user_id":"u1"},{"user_id":"bob"},{"user_id":"carl"}]""")
    }

    /** Signed in and on the socket, Anna calls the group "Wandergruppe". */
    private fun startGroupCall() {
        app.awaitSignedIn()
        // The group must be in the DAO before the call so the offers can carry its name.
        runBlocking { app.viewModel.groupDao.insertGroup(GroupEntity("g1", "Wandergruppe")) }
        app.waitUntil("the app's WebSocket") { bob.socket != null && app.viewModel.webSocketManager.isConnected() }
        app.compose.runOnUiThread { app.viewModel.startVoiceCall("g1") }
    }

    @Test
    fun groupCallRingsTheFirstMemberAndCallsTheOthersInOnceConnected() {
        startGroupCall()
        app.waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
        // single() also asserts that bob got exactly one offer, marked as a group call with the
        // group's id and name.
        val offer = bob.sent("call_offer").single().getJSONObject("payload")
        assertEquals(listOf(true, "g1", "Wandergruppe"), listOf(offer.getBoolean("is_group_call"), offer.getString("group_id"), offer.getString("group_name")))

        app.waitUntil("carl called in") { carl.sent("call_offer").isNotEmpty() }
        val invite = carl.sent("call_offer").single().getJSONObject("payload")
        // carl's invite lists bob as already in the call.
        assertEquals("bob", invite.getJSONArray("existing_participant_ids").getString(0))
        assertEquals("Wandergruppe", invite.getString("group_name"))
        assertTrue("carl" in app.viewModel.additionalParticipants.value)
        // The call screen names the group.
        app.waitUntil("the group's call screen") { app.compose.onAllNodesWithText("Wandergruppe").fetchSemanticsNodes().isNotEmpty() }


        // Hanging up ends the call for both.
        app.compose.onNodeWithContentDescription("Auflegen").performClick()
        // Both legs must receive call_end.
        app.waitUntil("call_end to both") { bob.sent("call_end").isNotEmpty() && carl.sent("call_end").isNotEmpty() }
    }

    @Test
    fun groupCallEndsWhenTheLastOtherPersonHangsUp() {
        startGroupCall()
        app.waitUntil("carl called in") { carl.sent("call_offer").isNotEmpty() }
        bob.send("call_end", emptyMap())
        // Losing the first member sets primaryPeerLost while the call stays CONNECTED, since carl
        // is still in it.
        app.waitUntil("bob gone") { app.viewModel.primaryPeerLost }
        assertEquals(CallState.CONNECTED, app.viewModel.callState.value)
        carl.send("call_end", emptyMap())
        app.waitUntil("the call's end") { app.viewModel.callState.value == CallState.ENDED }
    }

    @Test
    fun droppedConnectionToAnAddedParticipantEndsItsSideToo() {
        startGroupCall()
        // Waits until carl's own client, kept in the view model under his id, has connected.
        app.waitUntil("carl in the call") { app.viewModel.additionalWebRtcClients["carl"]?.callState?.value == WebRtcClient.CallState.CONNECTED }
        carl.drop()
        // ICE gives up about ten seconds after the transport is gone.
        app.waitUntil("call_end to carl") { carl.sent("call_end").isNotEmpty() }
        // Only carl's leg ends; the call with bob stays connected.
        assertEquals(CallState.CONNECTED, app.viewModel.callState.value)
    }
}
