package com.pellavio.app.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.R
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Anna signs in on a new install: her key pair comes back from the account's key backup, so what
 * Bernd writes to the key he knows of her decrypts, and no other key replaces it on the server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginKeyRestoreTest {
    @get:Rule
    val app = SignedInApp()
    private val bernd = ChatPeer(app)
    private val annasKeys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val annasPub = Base64.getEncoder().encodeToString(annasKeys.public.encoded)

    init {
        bernd.annasKey = annasPub
        // The stored session has expired; the login's token is accepted.
        app.answer("/api/users/me") { req ->
            if (req.getHeader("Authorization")?.endsWith("tok-new") != true) MockResponse().setResponseCode(401)
            else MockResponse().setBody("""{"user_id":"u1","name":"Anna","is_phone_verified":true,"public_key":"$annasPub"}""")
        }
        app.answer("/api/auth/login/phone", """{"access_token":"tok-new","user_id":"u1","token_type":"bearer"}""")
        val material = JSONObject().put("ecdh_private", Base64.getEncoder().encodeToString(annasKeys.private.encoded)).put("ecdh_public", annasPub)
        val backup = JSONObject().put("encrypted_blob", CryptoManager.sealWithPassword(PASSWORD, material.toString().toByteArray())).toString()
        app.answer("/api/keys/backup") { req -> MockResponse().setBody(if (req.method == "GET") backup else "") }
        app.answer("/api/keys/umk", """{"has_umk":false}""")
    }

    @Test
    fun keyPairComesBackFromTheBackupAtLoginAndBerndsMessagesDecrypt() {
        val str = { id: Int -> app.context.getString(id) }
        app.awaitRefusedSession()
        app.waitUntil("the login screen") { app.compose.onAllNodes(hasText(str(R.string.login_login_button))).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasSetTextAction() and hasText(str(R.string.login_phone_label_login))).performTextInput("1701234567")
        app.compose.onNode(hasSetTextAction() and hasText(str(R.string.login_password_label))).performTextInput(PASSWORD)
        app.compose.onNode(hasClickAction() and hasText(str(R.string.login_login_button))).performScrollTo().performClick()
        app.waitUntil("the signed-in chat socket") { app.viewModel.currentUser.value?.userId == "u1" && bernd.connected }

        // Bernd writes once the login has restored the pair (on a loaded machine the socket can come first).
        app.waitUntil("the restored pair") { CryptoManager.exportSoftPrivateKey() == Base64.getEncoder().encodeToString(annasKeys.private.encoded) }
        // Like the server's relay, the frame carries Bernd's key: it can come before the contact list has loaded.
        bernd.send("message", JSONObject().put("message_id", "m2").put("media_type", "text").put("content_blob", bernd.encrypt("Willkommen zurück"))
            .put("partner_public_key", bernd.publicKey))
        app.waitUntil("Bernd's message decrypted") { runBlocking { app.viewModel.messageDao.getMessageById("m2") }?.content == "Willkommen zurück" }
        // The backup is renewed from the restored pair, and no other key went to the server.
        // It follows the login after a while of the (paused) main clock.
        app.waitUntil("the renewed backup") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); app.sent("PUT /api/keys/backup").isNotEmpty() }
        assertTrue(app.sent("PUT /api/keys/public").isEmpty() && app.sent("PUT /api/keys/ecdh").isEmpty())
    }

    private companion object {
        const val PASSWORD = "geheim-genug-2026!"
    }
}
