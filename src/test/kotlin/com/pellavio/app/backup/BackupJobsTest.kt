/*
 * Drives the settings screen of the signed-in app under Robolectric through three backup flows,
 * checking both the texts the UI shows and the requests the fake server recorded. Each test starts
 * with openAppSettings, which waits for sign-in and the contact list, dismisses an optional
 * prompt, opens the app settings and may click one row there. The key-backup route keeps whatever
 * a PUT uploaded in storedKeyBackup and hands it back on later requests, so a restore in the same
 * test reads exactly the blob the backup wrote. Steps that derive a key from a passphrase wait
 * through waitLong, which allows two minutes.
 */
package com.pellavio.app.backup

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import android.util.Base64
import java.io.File
import kotlin.math.abs
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

/**
 * The backup jobs of the app settings, each from its button: the full backup uploaded to the Drive
 * stand-in, the server-side chat backup switched on and off, and the key backup stored on the server
 * and restored from it (a wrong passphrase changes nothing).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupJobsTest {
    /**
     * The rule supplies everything the tests touch: the compose rule, the context, the view model,
     * route answers and the log of sent requests.
     */
    @get:Rule
    val app = SignedInApp()

    /** The key backup the server holds (what the app uploaded). */
    @Volatile private var storedKeyBackup: String? = null

    /**
     * The routes are registered while the test class is constructed, which happens before any test
     * statement runs, so the first request to these paths already gets these answers.
     */
    init {
        // A PUT stores the uploaded encrypted_key and answers 204. Any other method returns the
        // stored value as encrypted_blob, or 404 while nothing has been stored yet.
        app.answer("/api/keys/backup") { r ->
            if (r.method == "PUT") {
                storedKeyBackup = JSONObject(r.body.readUtf8()).getString("encrypted_key")
                MockResponse().setResponseCode(204)
            } else storedKeyBackup?.let { MockResponse().setBody(JSONObject().put("encrypted_blob", it).toString()) } ?: MockResponse().setResponseCode(404)
        }
        // Every chat-backup path answers with an empty body, so the test judges these calls only
        // through the bodies recorded by app.sent.
        app.answer("/api/chat-backup/*", "")
    }

    /**
     * Matches the whole text exactly and returns false instead of failing when nothing matches, so
     * it suits optional prompts and wait conditions.
     */
    private fun shown(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * With a null entry the flow stops on the settings list. Otherwise it clicks the clickable row
     * whose content description equals entry.
     */
    private fun openAppSettings(entry: String?) {
        app.awaitSignedIn()
        app.waitUntil("the contact list") { app.compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        // The "Später" prompt appears only sometimes. It is clicked only when shown, because
        // onNodeWithText fails when no node matches.
        if (shown("Später")) app.compose.onNodeWithText("Später").performClick()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("App-Einstellungen").performClick()
        // "Backup erstellen" serves as the sign that the settings screen has been composed.
        app.waitUntil("the settings") { shown("Backup erstellen") }
        // Requiring a click action picks the row itself among nodes that share the description.
        // performScrollTo brings a row lying below the visible area into reach before the click.
        if (entry != null) app.compose.onNode(hasContentDescription(entry) and hasClickAction()).performScrollTo().performClick()
    }

    /** Like [SignedInApp.waitUntil], for the steps that derive a key from a passphrase (slow under Robolectric). */
    private fun waitLong(what: String, check: () -> Boolean) {
        // The deadline is fixed once, so the whole loop is limited to two minutes however often
        // check runs.
        val until = System.currentTimeMillis() + 120_000
        while (!check()) {
            // On timeout the message lists every visible text and each sent request as "METHOD
            // path", so it shows where the flow stopped.
            assertTrue("timed out waiting for $what; shown: ${texts()}; sent: ${app.requests.map { "${it.method} ${it.path}" }}", System.currentTimeMillis() < until)
            // Idling the main looper runs main-thread work posted by background jobs. The short
            // sleep gives those jobs time between checks.
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /**
     * Gathers the text values of every node that carries text. It is used only in the timeout
     * message.
     */
    private fun texts() = app.compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }

    /**
     * hasText matches the whole label, so "Passphrase" does not also pick the "Passphrase
     * bestätigen" field.
     */
    private fun type(label: String, text: String) =
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun fullBackupIsUploadedToTheDriveOfTheChosenAccount() {
        openAppSettings("Backup exportieren")
        app.compose.onNodeWithText("Google Drive").performClick()
        type("Passwort", "geheim-123")
        type("Passphrase bestätigen", "geheim-123")
        app.compose.onNodeWithText("Exportieren").performClick()

        // The account picker answers with a local account, as the sign-in stand-in does.
        val activity = shadowOf(app.compose.activity)
        // waitForIdle lets compose handle the export click first. peekNextStartedActivityForResult
        // looks at the started activity without taking it from the queue.
        app.waitUntil("the account picker") { app.compose.waitForIdle(); activity.peekNextStartedActivityForResult() != null }
        // Taking the request here removes it from the queue, and its intent is needed to route the
        // result back to the same caller.
        val request = activity.nextStartedActivityForResult
        // A RESULT_OK carrying the account name and type extras, in the form AccountManager's
        // chooser returns them.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, "anna@example.org").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"))

        // The password-derived key takes a while under the emulated runtime.
        waitLong("the upload") { File(app.context.filesDir, "drive/anna@example.org").listFiles().orEmpty().isNotEmpty() && app.viewModel.backupProgress.value == -1f }
        // awaitShown advances the compose clock one frame at a time, so the short-lived
        // confirmation is seen before it disappears.
        app.awaitShown("Backup auf Google Drive hochgeladen")
        val uploaded = File(app.context.filesDir, "drive/anna@example.org").listFiles().orEmpty()
        // Exactly one file in the account's folder means the export uploaded once.
        assertEquals(1, uploaded.size)
        // The uploaded file names pbkdf2-sha256, the same marker BackupManagerTest looks for in a
        // local backup file.
        assertTrue(uploaded.single().readText().contains("pbkdf2-sha256"))
        // The cached copy is gone.
        assertTrue(app.context.cacheDir.listFiles().orEmpty().none { it.name.startsWith("lethe_backup_gdrive_") })
    }

    @Test
    fun chatBackupUploadsTheTextsOnceSwitchedOnAndPurgesWhenOff() {
        // A UMK is generated only when none exists, so one left by an earlier test is kept.
        if (CryptoManager.getUmkBytes() == null) CryptoManager.generateUmk()
        // No row is clicked here, because the switch is found by its position beside the
        // "Chat-Backup" title.
        openAppSettings(null)
        runBlocking {
            // The message is inserted before the switch is turned on, so the backfill has exactly
            // one text to upload.
            app.viewModel.messageDao.insertMessage(MessageEntity(messageId = "m1", chatId = "u2", senderId = "u1", receiverId = "u2", content = "Hallo", timestamp = 1))
        }
        chatBackupSwitch().performScrollTo().performClick()
        // Turning the switch on asks for confirmation, and nothing is sent until "Aktivieren" is
        // clicked.
        app.compose.onNodeWithText("Aktivieren").performClick()

        app.waitUntil("the backfill") { app.sent("POST /api/chat-backup/messages").isNotEmpty() }
        // single() also asserts that the setting was written exactly once.
        assertEquals(true, JSONObject(app.sent("PUT /api/chat-backup/setting").single().body.readUtf8()).getBoolean("enabled"))
        val upload = JSONObject(app.sent("POST /api/chat-backup/messages").single().body.readUtf8())
        assertEquals("m1", upload.getString("message_id"))
        // Sealed with the own key, never in plain text.
        assertTrue(upload.getString("content_blob").startsWith("u1:") && !upload.getString("content_blob").contains("Hallo"))
        // After the upload the message counts as backed up, so the list of unbacked texts drains
        // to empty.
        app.waitUntil("the message marked as backed up") { runBlocking { app.viewModel.messageDao.getUnbackedUpTextMessages().isEmpty() } }

        // Turning the switch off needs no confirmation here. The purge request follows directly.
        chatBackupSwitch().performClick()
        app.waitUntil("the purge") { app.sent("POST /api/chat-backup/purge").isNotEmpty() }
        // The purge drops the local backed-up marks, so the one inserted message counts as
        // unbacked again.
        app.waitUntil("the local marks dropped") { runBlocking { app.viewModel.messageDao.getUnbackedUpTextMessages().size == 1 } }
    }

    @Test
    fun keysAreBackedUpOnTheServerAndRestoredWithThePassphrase() {
        openAppSettings("Schlüssel sichern")
        type("Passphrase", "meine-passphrase")
        type("Passphrase bestätigen", "meine-passphrase")
        app.compose.onNodeWithText("Sichern").performClick()
        // The success text appears only after the passphrase-derived key has sealed the keys and
        // the PUT has completed.
        waitLong("the backup result") { shown("Schlüssel-Backup erfolgreich gespeichert.") }
        assertTrue(storedKeyBackup!!.isNotBlank())
        // This key is the one the backup holds, and the restore must bring it back.
        val publicKey = CryptoManager.getEcdhPublicKey()
        // Other keys on this device since then.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        CryptoManager.importSoftPrivateKey(Base64.encodeToString(other.private.encoded, Base64.NO_WRAP))
        assertNotEquals(publicKey, CryptoManager.getEcdhPublicKey())

        // A wrong passphrase restores nothing.
        restoreWith("falsch-falsch")
        waitLong("the refusal") { shown("Falsche Passphrase oder Backup beschädigt") }
        // After the refused restore the device still has the other key.
        assertNotEquals(publicKey, CryptoManager.getEcdhPublicKey())

        restoreWith("meine-passphrase")
        waitLong("the restore") { shown("Schlüssel erfolgreich wiederhergestellt — bitte App neu starten um alle Keys zu laden.") }
        assertEquals(publicKey, CryptoManager.getEcdhPublicKey())
        // last() takes the newest key announcement, which the successful restore triggers.
        val announced = JSONObject(app.sent("PUT /api/keys/ecdh").last().body.readUtf8())
        // Comparing both values as one list reports the key and the force flag together in a
        // single failure message.
        assertEquals(listOf(publicKey, true), listOf(announced.getString("ecdh_public_key"), announced.getBoolean("force")))
    }

    private fun restoreWith(passphrase: String) {
        // Uses the same click pattern as openAppSettings. The restore row may lie below the
        // visible area.
        app.compose.onNode(hasContentDescription("Schlüssel wiederherstellen") and hasClickAction()).performScrollTo().performClick()
        type("Passphrase", passphrase)
        app.compose.onNodeWithText("Wiederherstellen").performClick()
    }

    /** The switch level with the "Chat-Backup" row title. */
    private fun chatBackupSwitch(): SemanticsNodeInteraction {
        // The vertical center of the row title is the reference point for finding the switch.
        val label = app.compose.onNodeWithText("Chat-Backup").fetchSemanticsNode().boundsInRoot.center.y
        // The toggleable node whose center lies closest in height to the title is taken as the
        // row's switch. minBy throws if no toggleable node exists.
        val switch = app.compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - label) }
        // Matching by semantics id keeps later clicks on this same node, even though the switch
        // has no text of its own.
        return app.compose.onNode(SemanticsMatcher("the chat backup switch") { it.id == switch.id })
    }
}
