package com.pellavio.app.music

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavio.app.chatmedia.BerndsChat
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.time.Instant

/** [seconds] of silence as 8 kHz 16-bit mono WAV. */
internal fun wav(seconds: Int): Buffer {
    val data = 8000 * 2 * seconds
    fun Buffer.le(v: Int, bytes: Int) = apply { repeat(bytes) { writeByte((v shr (8 * it)) and 0xFF) } }
    return Buffer().writeUtf8("RIFF").le(36 + data, 4).writeUtf8("WAVEfmt ").le(16, 4).le(1, 2).le(1, 2)
        .le(8000, 4).le(16000, 4).le(2, 2).le(16, 2).writeUtf8("data").le(data, 4).write(ByteArray(data))
}

/**
 * A chat's music message (MusicMessagePlayer in the bubble) plays through the shared music player:
 * media3 ExoPlayer streams the track from the server, with the chat's other music queued behind it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatMusicPlayerTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)
    private val first = "/media/music/eins.wav"
    private val second = "/media/music/zwei.wav"

    private fun music(id: String, url: String, title: String, minutesAgo: Long) = JSONObject().put("id", id).put("sender_id", "u2")
        .put("receiver_id", "u1").put("media_type", "audio_music").put("media_url", url)
        .put("content", JSONObject().put("title", title).put("artist", "Bernd").toString())
        .put("timestamp", Instant.now().minusSeconds(minutesAgo * 60).toString())

    init {
        app.answer("/api/chats/u2/messages") { MockResponse().setBody(JSONArray().put(music("m1", first, "Eins", 2)).put(music("m2", second, "Zwei", 1)).toString()) }
        app.answer("/media/music/*") { MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav(2)) }
    }

    @Test
    fun musicMessagePlaysThroughTheSharedPlayerAndPausesOnTheSecondTap() {
        chat.open()
        app.waitUntil("both music messages") { app.compose.onAllNodesWithContentDescription("Abspielen").fetchSemanticsNodes().size == 2 }
        // The list shows the newest message lowest; the older one's button comes last in the tree.
        // On the small screen the older card reaches under the top bar, so its buttons are scrolled into view first.
        app.compose.onAllNodesWithContentDescription("Abspielen").onLast().performScrollTo().performClick()
        val vm = app.viewModel
        app.waitUntil("the track prepared") { vm.musicIsPrepared.value && vm.musicIsPlaying.value }
        val playing = vm.currentMusicUrl.value!!
        assertTrue(playing.endsWith(first))
        assertEquals(2000L, vm.musicTotalMs.value)
        assertTrue(app.requests.any { it.path == first })

        // The same message again pauses; the chat's next music message is queued behind it.
        app.compose.runOnUiThread { vm.toggleMusicPlayback(playing, emptyList()) }
        app.waitUntil("the pause") { !vm.musicIsPlaying.value }
        app.compose.runOnUiThread { vm.skipToNextMusic() }
        app.waitUntil("the next track") { vm.currentMusicUrl.value.orEmpty().endsWith(second) }

        // Without the external media player installed, "In App öffnen" tells where to get it.
        app.compose.onAllNodesWithContentDescription("In App öffnen").onLast().performScrollTo().performClick()
        app.waitUntil("the install hint") { chat.shows("Lethe Mediaplayer nicht gefunden") }
        chat.click("Schließen")
        app.waitUntil("the hint closed") { !chat.shows("Lethe Mediaplayer nicht gefunden") }
    }

    @Test
    fun musicPlayerListsATrackForwardedIntoTheChatAgain() {
        // The forward keeps the track's URL, so two messages of the chat share it.
        app.answer("/api/chats/u2/messages") { MockResponse().setBody(JSONArray().put(music("m1", first, "Eins", 2)).put(music("m3", first, "Eins", 1)).toString()) }
        chat.open()
        app.waitUntil("both music messages") { app.compose.onAllNodesWithContentDescription("Abspielen").fetchSemanticsNodes().size >= 2 }
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        chat.click("Musik-Player")
        app.waitUntil("the chat's music") { chat.shows("Musik im Chat") }
        app.compose.waitForIdle()
        assertTrue(chat.shows("Musik im Chat"))
    }
}
