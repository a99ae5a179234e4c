package com.pellavio.app.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.initUmk
import com.pellavio.app.ui.initUmkInBackground
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.security.SecureRandom
import java.util.Arrays
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Bernd rotates his key pair; Anna's app takes his new key, exchanges master keys with him and then
 * re-encrypts the history it could not read with the new conversation key. Anna's tenth message
 * that has gone out starts her key backup.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyManagementTest {
    @get:Rule
    val app = SignedInApp()
    /** Bernd's new key pair (set up first, so that the server below still knows his old one). */
    private val berndsNewKeys = ChatPeer(app)
    private val bernd = ChatPeer(app)

    init {
        // Written on his new phone before Anna heard of the new key.
        app.answer("/api/chats/u2/messages", "[${berndsNewKeys.historyItem("m1", "Wie war die Wanderung?", 30)}]")
        app.answer("/api/keys/umk", """{"has_umk":false}""")
        app.answer("/api/keys/umk/u2", """{"has_umk":true}""")
        app.answer("/api/messages/reencrypt", "")
    }

    private fun row() = runBlocking { app.viewModel.messageDao.getMessageById("m1") }

    @Test
    fun rotatedKeyIsTakenAndTheUnreadableHistoryIsReencrypted() {
        app.awaitContactList()
        app.waitUntil("Bernd in the contact list and the chat socket") { app.compose.onAllNodesWithText("Bernd").fetchSemanticsNodes().isNotEmpty() && bernd.connected }
        app.compose.onNodeWithText("Bernd").performClick()
        app.waitUntil("the chat screen") { app.compose.onAllNodes(hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isNotEmpty() }
        app.waitUntil("the history stored") { row() != null }
        assertTrue(row()!!.content!!.startsWith("v2:"))
        // Until then it shows as undecryptable, never as its ciphertext.
        app.waitUntil("the placeholder") { app.compose.onAllNodesWithText("Nachricht konnte nicht entschlüsselt werden", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(app.compose.onAllNodesWithText("v2:", substring = true).fetchSemanticsNodes().isEmpty())

        bernd.send("key_rotated", JSONObject().put("user_id", "u2").put("new_public_key", berndsNewKeys.publicKey))
        app.waitUntil("the new key stored") { runBlocking { app.viewModel.contactDao.getContactById("u2") }?.publicKey == berndsNewKeys.publicKey }
        // The key is stored before the pair key is derived from it again, so that is awaited too.
        app.waitUntil("the new pair key") { runCatching { berndsNewKeys.decrypt(CryptoManager.encrypt("u2", "Probe")) }.getOrNull() == "Probe" }

        // Signing in sets up Anna's master key and, as Bernd has one, offers him hers.
        runBlocking { app.viewModel.initUmk("passwort") }
        assertEquals(1, app.sent("PUT /api/keys/umk").size)
        app.waitUntil("the master key offer") { bernd.framesOf("umk_exchange").isNotEmpty() }
        // It is sealed with the pair key of Bernd's new key.
        val annasUmk = berndsNewKeys.decrypt(bernd.framesOf("umk_exchange").single().getJSONObject("payload").getString("encrypted_umk"))!!
        assertEquals(32, Base64.getDecoder().decode(annasUmk).size)
        val berndsUmk = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
        bernd.send("umk_exchange_response", JSONObject().put("encrypted_umk", berndsNewKeys.encrypt(berndsUmk)))

        app.waitUntil("the re-encrypted history sent") { app.sent("POST /api/messages/reencrypt").isNotEmpty() }
        val item = JSONObject(app.sent("POST /api/messages/reencrypt").single().body.readUtf8()).getJSONArray("items").getJSONObject(0)
        assertEquals("m1", item.getString("message_id"))
        val blob = item.getString("content_blob")
        assertTrue(blob.startsWith("v3:"))
        // Bernd reads it with the conversation key of both master keys (HKDF over them in order).
        val umks = listOf(annasUmk, berndsUmk).map { Base64.getDecoder().decode(it) }.sortedWith { a, b -> Arrays.compareUnsigned(a, b) }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(umks[0] + umks[1]), "HmacSHA256"))
        mac.update("e2ee-conversation-v3".toByteArray()); mac.update(1)
        assertEquals("Wie war die Wanderung?", CryptoManager.decryptGroupMessage(mac.doFinal(), blob.removePrefix("v3:")))
        app.waitUntil("the history readable") { app.compose.onAllNodesWithText("Wie war die Wanderung?").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Wie war die Wanderung?", row()!!.content)
    }

    @Test
    fun aServerErrorOnTheMasterKeyNeverReplacesIt() {
        app.awaitSignedIn()
        assertFalse(CryptoManager.hasUmk())
        // The sign-in asks for the stored master key while the server fails.
        app.answer("/api/keys/umk", """{"detail":"wartung"}""", 500)
        runBlocking { app.viewModel.initUmkInBackground("passwort") }
        assertTrue(app.sent("GET /api/keys/umk").isNotEmpty())
        assertTrue(app.sent("PUT /api/keys/umk").isEmpty())
    }

    @Test
    fun tenthMessageThatHasGoneOutStartsTheKeyBackup() {
        runBlocking { app.viewModel.prefsRepository.updateCredentials(SignedInApp.NUMBER, "passwort", true) }
        app.awaitContactList()
        app.waitUntil("the chat socket") { bernd.connected }
        for (i in 1..10) {
            app.viewModel.sendMessage("u2", "Nachricht $i")
            app.waitUntil("message $i over the socket") { bernd.framesOf("message").size == i }
            val clientId = bernd.framesOf("message").last().getJSONObject("payload").getString("client_message_id")
            bernd.server("message_sent", JSONObject().put("client_message_id", clientId).put("message_id", "s$i"))
        }
        app.waitUntil("the key backup") { app.sent("PUT /api/keys/backup").isNotEmpty() }
    }
}
