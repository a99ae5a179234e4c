/*
 * Opens Bernd's chat against the mock server and checks three of its parts: a video link's preview
 * with its embed player, a voice message's waveform and speed control, and the quoted waveform in
 * a reply. Bernd's side is the peer of BerndsChat. His messages arrive over the socket, with
 * content_blob encrypted by him. The parts appear asynchronously, so every wait either idles
 * Compose or advances its clock inside the check.
 */
package com.pellavio.app.chatparts

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pellavio.app.chatmedia.BerndsChat
import com.pellavio.app.music.wav
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Parts of Bernd's chat: the embed player of a video link's preview, the waveform of a quoted voice
 * message, and a voice message's own waveform and playback speed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatPartsTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)
    private val bernd = chat.peer

    init {
        app.answer("/api/chats/u2/messages", "[]")
        // The mock server serves the video page under a path carrying the host's name; its
        // og:title is what the preview shows.
        app.answer("/tiktok.com/@lena/video/42") {
            MockResponse().setBody("""<html><head><meta property="og:title" content="Tanz am See"></head><body></body></html>""")
        }
    }

    /**
     * True when at least one node carries the content description.
     */
    private fun has(description: String) = app.compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    private fun openChat() {
        chat.open()
        // Returns only once the history request has been made, so the chat's load has begun before
        // a test goes on.
        app.waitUntil("the history loaded") { app.sent("GET /api/chats/u2/messages").isNotEmpty() }
    }

    @Test
    fun videoLinkPreviewPlaysInTheEmbedPlayerAndOpensInTheBrowser() {
        openChat()
        // The link is an absolute url on the mock server, so the preview fetch reaches the page
        // answered in init.
        val link = app.server.url("/tiktok.com/@lena/video/42").toString()
        app.compose.onNode(hasSetTextAction()).performTextInput("Schau: $link")
        // Each check moves the Compose clock by 100 ms, so the preview work delayed after typing
        // gets to run.
        app.waitUntil("the preview with its play button") { app.compose.mainClock.advanceTimeBy(100); chat.shows("Tanz am See") && has("Video abspielen") }
        app.compose.onNodeWithContentDescription("Video abspielen").performClick()
        app.waitUntil("the embed player") { app.compose.waitForIdle(); chat.shows("TikTok") && has("Im Browser öffnen") }

        app.compose.onNodeWithContentDescription("Im Browser öffnen").performClick()
        app.waitUntil("the player closed") { app.compose.waitForIdle(); !has("Im Browser öffnen") }
        val intent = shadowOf(app.compose.activity).nextStartedActivity
        // Closing the player through "Im Browser öffnen" starts an ACTION_VIEW for exactly the
        // typed link; comparing pairs checks the action and the data together.
        assertEquals(Intent.ACTION_VIEW to link, intent.action to intent.dataString)
    }

    @Test
    fun voiceMessageShowsItsWaveformAndPlaysAtTheChosenSpeed() {
        // The voice file is answered as audio/wav here, unlike voice1.m4a in the reply test, which
        // the server never serves.
        app.answer("/media/voice2.wav") { MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav(2)) }
        openChat()
        // The caption is an empty string, encrypted so that the message still carries a
        // content_blob.
        bernd.send("message", JSONObject().put("message_id", "m1").put("media_type", "audio").put("media_url", "/media/voice2.wav").put("content_blob", bernd.encrypt("")))
        app.waitUntil("the voice message's waveform") { app.compose.waitForIdle(); has("Wellenform der Sprachnachricht") }
        // One tap on "1×" moves the speed to 1,5×, which the label shows while playing.
        chat.click("1×")
        app.compose.onNodeWithContentDescription("Abspielen").performClick()
        app.waitUntil("playing at 1,5×") { app.compose.waitForIdle(); has("Pause") && chat.shows("1,5×") }
    }

    @Test
    fun replyToAVoiceMessageShowsTheQuotedWaveform() {
        openChat()
        bernd.send("message", JSONObject().put("message_id", "m1").put("media_type", "audio").put("media_url", "/media/voice1.m4a").put("content_blob", bernd.encrypt("")))
        // The quoted message must be stored before the reply arrives, so reply_to_message_id "m1"
        // refers to a known row.
        app.waitUntil("the voice message stored") { runBlocking { app.viewModel.messageDao.getMessageById("m1") } != null }
        // The quote's waveform comes from reply_to_media_type "audio" in the reply; voice1.m4a
        // itself is never served.
        bernd.send(
            "message", JSONObject().put("message_id", "m2").put("media_type", "text").put("content_blob", bernd.encrypt("Hör mal rein"))
                .put("reply_to_message_id", "m1").put("reply_to_media_type", "audio").put("reply_to_content", "Sprachnachricht").put("reply_to_sender_id", "u2")
        )
        app.waitUntil("the reply with the quoted waveform") { app.compose.waitForIdle(); chat.shows("Hör mal rein") && has("Wellenform der zitierten Sprachnachricht") }
    }
}
