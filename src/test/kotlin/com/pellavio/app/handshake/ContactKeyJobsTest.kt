/*
 * Exercises the contact-key actions: renewing the key handshake from a contact's menu, answering
 * Bernd's renewal requests, switching P2P for one contact, and a phone-number change. Two ChatPeer
 * objects are built in a set order, and bernd sends and records socket frames. Server answers are
 * canned and the sent requests are read back. Waits advance the compose clock one frame per poll.
 * Accepting a request is checked by decrypting a text encrypted with Bernd's new key.
 */
package com.pellavio.app.handshake

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.pellavio.app.R
import com.pellavio.app.chat.ChatPeer
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.confirmPhoneNumberChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A contact's menu renews the key handshake and switches P2P for him alone; a renewal Bernd asks for
 * comes up as a dialog whose answer goes to the server; a changed phone number renews all handshakes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactKeyJobsTest {
    @get:Rule
    val app = SignedInApp()
    /** The key pair Bernd renews with (set up first, so the server below still knows his old one). */
    private val berndsNewKeys = ChatPeer(app)
    private val bernd = ChatPeer(app)

    init {
        // The renewal is answered as delivered, and any answer to a request is accepted with an
        // empty body.
        app.answer("/api/keys/handshake/renew", """{"status":"delivered"}""")
        app.answer("/api/keys/handshake/respond", "")
    }

    /**
     * Matches text anywhere on screen, including inside longer texts.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    /** Long-presses Bernd in the contact list and taps [entry] of his menu. */
    private fun contactMenu(entry: String) {
        // Bernd's name may match more than one node; the first one is long-pressed to open his
        // menu.
        app.compose.onAllNodesWithText("Bernd").onFirst().performTouchInput { longClick() }
        waitFor("the menu entry $entry") { shows(entry) }
        app.compose.onNodeWithText(entry).performClick()
    }

    private fun openContactList() {
        app.awaitContactList()
        // Waits for Bernd's socket as well, so frames sent to and from him are not lost.
        waitFor("Bernd and his socket") { shows("Bernd") && bernd.connected }
    }

    @Test
    fun handshakeIsRenewedFromTheMenuAndBerndsRequestIsAnswered() {
        // Filled by the collector and read by the test's polls. Dispatchers.Unconfined runs the
        // collector on whichever thread emits.
        val messages = CopyOnWriteArrayList<String>()
        // Keeps every non-null message, so a short-lived message is still seen after the state has
        // moved on.
        CoroutineScope(Dispatchers.Unconfined).launch { app.viewModel.contactScreenMessage.collect { it?.let(messages::add) } }
        openContactList()
        contactMenu(app.context.getString(R.string.contacts_renew_handshake))
        waitFor("the renewal request") { "Handshake-Anfrage gesendet" in messages }
        // The renewal request names Bernd (u2) as its target.
        assertEquals("u2", JSONObject(app.sent("POST /api/keys/handshake/renew").single().body.readUtf8()).getString("target_user_id"))

        // Each request offers berndsNewKeys' public key as the one to take.
        fun berndAsks() = bernd.send("handshake_renew_request", JSONObject().put("from_user_id", "u2")
            .put("from_fake_number", "+491709999").put("from_name", "Bernd").put("requester_public_key", berndsNewKeys.publicKey))
        berndAsks()
        waitFor("the request dialog") { shows("Bernd möchte den Schlüsselaustausch") }
        app.compose.onNodeWithText(app.context.getString(R.string.handshake_renew_reject)).performClick()
        // The dialog must close and an answer must have been sent.
        waitFor("the refusal") { app.sent("POST /api/keys/handshake/respond").isNotEmpty() && !shows("Bernd möchte") }
        assertEquals("decline", JSONObject(app.sent("POST /api/keys/handshake/respond").single().body.readUtf8()).getString("action"))

        // Accepting takes Bernd's new key, so what he writes with it can be read.
        app.answer("/api/contacts", """[{"partner_id":"u2","partner_fake_number":"+491709999","partner_name":"Bernd","partner_public_key":"${berndsNewKeys.publicKey}"}]""")
        berndAsks()
        waitFor("the second request") { shows("Bernd möchte den Schlüsselaustausch") }
        app.compose.onNodeWithText(app.context.getString(R.string.handshake_renew_accept)).performClick()
        waitFor("the acceptance") { "Handshake angenommen" in messages && !shows("Bernd möchte") }
        // last() picks the second answer, sent after the earlier decline.
        val answer = JSONObject(app.sent("POST /api/keys/handshake/respond").last().body.readUtf8())
        assertEquals("u2" to "accept", answer.getString("target_user_id") to answer.getString("action"))
        // Text encrypted with the new key pair decrypts under u2, so the accepted key is now used
        // for Bernd.
        assertEquals("Hallo", CryptoManager.decryptUniversal("u2", berndsNewKeys.encrypt("Hallo")))
    }

    @Test
    fun p2pIsSwitchedOffAndOnForOneContact() {
        openContactList()
        contactMenu(app.context.getString(R.string.contacts_p2p_disable_contact))
        // Switching off for one contact both records u2 in the local preferences and sends Bernd a
        // frame.
        waitFor("P2P off for Bernd") { "u2" in app.viewModel.userPrefs.value.p2pDisabledContacts && bernd.framesOf("webrtc_dc_disabled").isNotEmpty() }
        // Exactly one disable frame, addressed to u2.
        assertEquals("u2", bernd.framesOf("webrtc_dc_disabled").single().getString("receiver_id"))

        // Bernd has switched it off for Anna as well; switching it on again forgets that.
        bernd.send("webrtc_dc_disabled")
        // Bernd's own switch is tracked separately, per partner id.
        waitFor("Bernd's switch") { app.viewModel.p2pPartnerDisabled.value["u2"] == true }
        contactMenu(app.context.getString(R.string.contacts_p2p_enable_contact))
        // Switching on clears both the own setting and Bernd's recorded switch.
        waitFor("P2P on for Bernd") { "u2" !in app.viewModel.userPrefs.value.p2pDisabledContacts && "u2" !in app.viewModel.p2pPartnerDisabled.value }
        // Still one disable frame: switching on sends no further disable.
        assertEquals(1, bernd.framesOf("webrtc_dc_disabled").size)
    }

    @Test
    fun changedNumberUploadsTheKeyAndRenewsEveryHandshake() {
        // The phone confirmation succeeds and key uploads are accepted.
        app.answer("/api/auth/phone/confirm", """{"success":true}""")
        app.answer("/api/keys/ecdh", "")
        openContactList()
        // Signing in alone sends no renewal.
        assertTrue(app.sent("POST /api/keys/handshake/renew").isEmpty())
        // Counts the uploads made so far, so drop(uploads) below looks only at uploads after the
        // number change.
        val uploads = app.sent("PUT /api/keys/ecdh").size
        var result: Boolean? = null
        // What the account page's "Bestätigen" does with the SMS code.
        app.viewModel.confirmPhoneNumberChange("+4917655555555", "4321") { ok, _ -> result = ok }
        waitFor("the confirmation") { result != null }
        assertEquals(true, result)
        // Bernd is the only contact, so one renewal is sent, to u2.
        assertEquals("u2", JSONObject(app.sent("POST /api/keys/handshake/renew").single().body.readUtf8()).getString("target_user_id"))
        val upload = JSONObject(app.sent("PUT /api/keys/ecdh").drop(uploads).first().body.readUtf8())
        // The uploaded key equals the public key of the current key pair.
        assertEquals(CryptoManager.ensureKeyPair(app.context), upload.getString("ecdh_public_key"))
    }
}
