/*
 * Feeds MainActivity ACTION_SEND intents as another app's share would, then checks where the
 * shared content ends up. share() waits for the contact list and the chat socket, hands the intent
 * to the running activity and returns once the share screen shows. Each test then picks targets
 * and checks the results: the socket frames, the upload to /api/media, the stored message rows and
 * pendingShare. pendingShare reads null once the share has been taken. The three cases are a text
 * to one chat, a file to two targets and a picture to the own status.
 */
package com.pellavio.app.chatmedia

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

/**
 * Sharing from another app (ACTION_SEND into MainActivity): the share_target screen lets Anna pick
 * the chats; a text goes as a message and one chosen chat opens, a file goes as a document to each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTargetTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)

    init {
        // Bernd's history answers empty, so any row later found in his chat comes from the share.
        app.answer("/api/chats/u2/messages", "[]")
        // Every upload to /api/media gets the same url back, so a shared file can go on to its
        // message.
        app.answer("/api/media") { MockResponse().setBody(JSONObject().put("url", "/uploads/file/1-notiz.txt").toString()) }
    }

    /**
     * Opens the share screen for [intent] as if another app had sent it to the activity that is
     * already running.
     */
    private fun share(intent: Intent) {
        app.awaitContactList()
        // A media message goes out over the socket only (the resend on reconnect takes text and polls).
        app.waitUntil("the chat socket") { chat.peer.connected }
        app.compose.runOnUiThread {
            val activity = app.compose.activity
            val launch = activity.intent
            // onNewIntent is not public on the activity, so it is called by reflection, on the UI
            // thread inside runOnUiThread.
            ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
            // The test's ActivityScenario knows its activity by the launch intent, and only then can close it.
            activity.intent = launch
        }
        app.waitUntil("the share screen") { chat.shows("Teilen mit") }
    }

    /**
     * The DAO call suspends, so it is run blocking; the limit of 50 is far above the few rows
     * these tests store.
     */
    private fun rows(chatId: String) = runBlocking { app.viewModel.messageDao.getRecentMessagesForChat(chatId, 50) }

    @Test
    fun sharedTextGoesToTheOneChosenChatWhichThenOpens() {
        // A share that has only EXTRA_TEXT and no stream is treated as text, so it goes out as an
        // ordinary message.
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Grüße vom See"))
        assertTrue("the shared text is shown", chat.shows("Grüße vom See"))
        chat.click("Bernd")
        chat.click("Senden")
        app.waitUntil("the message over the socket") { chat.sentMessages().isNotEmpty() }
        app.waitUntil("the message in Bernd's chat") { rows("u2").any { it.content == "Grüße vom See" } }
        app.waitUntil("Bernd's chat open") { app.compose.onAllNodes(hasContentDescription("Chat-Menü")).fetchSemanticsNodes().isNotEmpty() }
        // A null pendingShare shows the share was taken and will not be offered again.
        assertEquals(null, app.viewModel.pendingShare.value)
    }

    @Test
    fun sharedFileGoesAsADocumentToEachChosenTarget() {
        val file = File(app.context.cacheDir, "notiz.txt").apply { writeText("Milch, Brot") }
        // The type is text/plain, but EXTRA_STREAM is set, so the share is handled as a file and
        // sent with media_type "document".
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        chat.click("Bernd")
        chat.click("Eigene Notizen")
        // Two targets are chosen, so the send button carries the count.
        chat.click("Senden (2)")
        app.waitUntil("the document over the socket") { chat.sentMessages().any { it.optString("media_type") == "document" } }
        // clone() reads a copy, so the recorded body stays readable; the multipart part keeps the
        // file's own name.
        assertTrue(app.sent("POST /api/media").any { it.body.clone().readUtf8().contains("filename=\"notiz.txt\"") })
        // The own notes are stored under the chat id "self_notes".
        app.waitUntil("the document in the own notes") { rows("self_notes").any { it.mediaType == "document" } }
        app.waitUntil("the share screen gone") { !chat.shows("Teilen mit") && app.viewModel.pendingShare.value == null }
    }

    @Test
    fun aPictureSharedToTheStatusOpensInTheStatusEditor() {
        val file = File(app.context.cacheDir, "see.png").apply {
            // A small but real PNG is written, so the shared file is an actual picture.
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        share(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        chat.click("Bernd")
        // Choosing "Mein Status" among the targets sends the picture to the status editor instead
        // of a chat.
        chat.click("Mein Status")
        app.compose.onNodeWithContentDescription("Senden").performClick()
        app.waitUntil("the status editor, the share taken") { chat.shows("Veröffentlichen") && app.viewModel.pendingShare.value == null }
        // The editor's empty-state hint must not appear, which shows the picture was taken over;
        // with content present, publishing is enabled.
        assertFalse(chat.shows("Wähle ein Bild oder schreibe einen Text."))
        app.compose.onNodeWithText("Veröffentlichen").assertIsEnabled()
    }
}
