/*
 * Drives listen-together sessions end to end against a mock server. A WebSocket stub records every
 * JSON frame the app sends and keeps the socket, so tests can push partner frames back. A playlist
 * endpoint stores whatever the app PUTs. Each test calls `openBobsChat` first, which waits for
 * sign-in and a connected socket, dismisses the start hint and opens the chat by deep link. Later
 * assertions rely on that order. The other tests cover starting and stopping from the chat menu,
 * saving and resuming a playlist, and following the partner's session, its pause and its end of
 * track.
 */
package com.pellavio.app.music

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Listening together in a chat: a favourite of the own library is started for both from the chat's menu, the partner ends it; a saved playlist is resumed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListenTogetherTest {
    /**
     * The rule signs in the app and owns the mock server, the Compose rule and the waits.
     */
    @get:Rule
    val app = SignedInApp()
    /**
     * The socket listener appends from the server's threads while the test thread reads, so this
     * list is a copy-on-write list.
     */
    private val frames = CopyOnWriteArrayList<JSONObject>()
    /**
     * The socket is set when the app's connection opens, and the tests send partner frames through
     * it.
     */
    @Volatile private var socket: WebSocket? = null
    /**
     * The stored playlist starts empty and is replaced by each PUT body.
     */
    @Volatile private var savedPlaylist = """{"tracks":[]}"""

    init {
        // The app's WebSocket request is upgraded, and each text frame it sends is parsed into
        // `frames`.
        app.answer("/ws/${SignedInApp.USER_ID}") {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
            })
        }
        app.answer("/api/chats/bob/messages", "[]")
        // A PUT stores its body and echoes it; any other method returns the last stored playlist.
        app.answer("/api/listen-together/bob/playlist") { req ->
            if (req.method == "PUT") savedPlaylist = req.body.readUtf8()
            MockResponse().setBody(savedPlaylist)
        }
    }

    /**
     * Text is matched as a substring, so "Läuft: Wind" also finds longer labels.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll advances the Compose clock by one frame, so animations and timers move on while
     * waiting.
     */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    /** Signed in and on the socket, Anna opens her chat with Bob. */
    private fun openBobsChat() {
        app.awaitSignedIn()
        // Both the server-side socket and the app's connected flag are required before frames can
        // be exchanged.
        waitUntil("the app's WebSocket") { socket != null && app.viewModel.webSocketManager.isConnected() }
        waitUntil("the start hint") { shows("Später") }
        // The start hint is dismissed with "Später" before the chat is opened.
        app.compose.onNodeWithText("Später").performClick()
        // The deep link opens the chat with the user "bob" without going through the chat list.
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("bob", "chat") }
        waitUntil("the chat") { app.compose.onAllNodesWithContentDescription("Chat-Menü").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun favouriteStartedFromTheChatIsHeardTogetherUntilThePartnerStops() {
        // Only m1 is marked as a favourite, which the playlist assertion below depends on.
        app.answer("/api/music/user", """[{"id":"m1","music_url":"/media/music/nachtflug.mp3","music_title":"Nachtflug","artist":"Die Wellen","favorit":true},
            {"id":"m2","music_url":"/media/music/regen.mp3","music_title":"Regen","favorit":false}]""")
        openBobsChat()
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        app.compose.onNodeWithText("Gemeinsam hören").performClick()
        // The matcher is limited to the dialog so the same title shown elsewhere on screen is not
        // clicked.
        val inDialog = hasText("Nachtflug") and hasAnyAncestor(isDialog())
        waitUntil("the library's favourites") { app.compose.onAllNodes(inDialog).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(inDialog).performClick()

        waitUntil("the start sent to bob") { frames.any { it.getString("type") == "listen_together_start" } }
        val start = frames.first { it.getString("type") == "listen_together_start" }
        assertEquals("bob", start.getString("receiver_id"))
        assertEquals("Nachtflug" to "Die Wellen", start.getJSONObject("payload").let { it.getString("title") to it.getString("artist") })
        // The library's relative `music_url` is sent as an absolute URL on the mock server.
        assertEquals(app.server.url("/media/music/nachtflug.mp3").toString(), start.getJSONObject("payload").getString("url"))
        assertEquals("Nachtflug", app.viewModel.listenTogetherTrack.value?.title)
        // Only the favourites make the playlist.
        assertEquals(listOf("Nachtflug"), app.viewModel.listenTogetherPlaylist.value.map { it.title })

        // A stop frame from the partner must end the local session and clear its track.
        socket!!.send("""{"type":"listen_together_stop","sender_id":"bob","receiver_id":"u1","payload":{}}""")
        waitUntil("the session ended") { !app.viewModel.listenTogetherActive.value && app.viewModel.listenTogetherTrack.value == null }

        // A playlist put together for the chat is saved there; "Gemeinsam hören" then resumes it.
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        app.compose.onNodeWithText("Playlist einrichten").performClick()
        waitUntil("a favourite to add") { app.compose.onAllNodesWithContentDescription("Hinzufügen").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Hinzufügen").performClick()
        waitUntil("the added track") { app.compose.onAllNodesWithContentDescription("Entfernen").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Speichern").performClick()
        waitUntil("the saved playlist") { app.viewModel.savedListenTogetherPlaylist.value.isNotEmpty() && !shows("Speichern") }
        // The PUT body must contain the added favourite's title.
        assertTrue(savedPlaylist, savedPlaylist.contains(""""title":"Nachtflug""""))
        // Earlier frames are cleared, so the wait below can only be met by the start that resumes
        // the saved playlist.
        frames.clear()
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        app.compose.onNodeWithText("Gemeinsam hören").performClick()
        waitUntil("the saved playlist resumed") { frames.any { it.getString("type") == "listen_together_start" } }
    }

    /** In his chat, Bob starts a session: it plays here. */
    private fun hearBobsSession() {
        // A 60 s track keeps playing for the whole test.
        app.answer("/media/music/*") { MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav(60)) }
        openBobsChat()
        // The partner's payload carries a relative URL that the app resolves against the server.
        socket!!.send("""{"type":"listen_together_start","sender_id":"bob","receiver_id":"u1","payload":{"url":"/media/music/wind.wav","title":"Wind"}}""")
        val vm = app.viewModel
        waitUntil("the session's track playing") { vm.musicIsPlaying.value && vm.currentMusicUrl.value.orEmpty().endsWith("/media/music/wind.wav") }
    }

    @Test
    fun sessionOnTheChatsFirstTrackPlaysThatTrackNotTheChatsNextOne() {
        // The message URLs are absolute, unlike the relative ones sent in session frames.
        fun music(id: String, name: String, minutesAgo: Long) = JSONObject().put("id", id).put("sender_id", "bob").put("receiver_id", "u1")
            .put("media_type", "audio_music").put("media_url", app.server.url("/media/music/$name.wav").toString())
            .put("timestamp", java.time.Instant.now().minusSeconds(minutesAgo * 60).toString())
        app.answer("/api/chats/bob/messages") { MockResponse().setBody(JSONArray().put(music("m1", "wind", 2)).put(music("m2", "regen", 1)).toString()) }
        // A 1 s track lets playback reach its end within the wait.
        app.answer("/media/music/*") { MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav(1)) }
        openBobsChat()
        waitUntil("the chat's music") { app.compose.onAllNodesWithContentDescription("Abspielen").fetchSemanticsNodes().size == 2 }
        // Bob's session is on the chat's first track: that track plays to its end, the chat's next one does not follow.
        socket!!.send("""{"type":"listen_together_start","sender_id":"bob","receiver_id":"u1","payload":{"url":"/media/music/wind.wav","title":"Wind"}}""")
        val vm = app.viewModel
        waitUntil("the session's track playing") { vm.musicIsPlaying.value && vm.currentMusicUrl.value.orEmpty().endsWith("/media/music/wind.wav") }
        // Each poll runs 200 ms of looper time so the player can reach the end of the track.
        waitUntil("the end of the playback") { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); !vm.musicIsPlaying.value }
        // The current URL must still be the session track, not the chat's next message.
        assertTrue(vm.currentMusicUrl.value!!, vm.currentMusicUrl.value!!.endsWith("/media/music/wind.wav"))
    }

    @Test
    fun partnersSessionPlaysInHisChatAndFollowsHisPause() {
        // Bob's session shows in his chat; his pause pauses it.
        hearBobsSession()
        val vm = app.viewModel
        // The session indicator is found by its content description.
        waitUntil("the session in bob's chat") { app.compose.onAllNodesWithContentDescription("Слушаем").fetchSemanticsNodes().isNotEmpty() }
        // A state frame with `is_playing` false from the partner must pause local playback.
        socket!!.send("""{"type":"listen_together_state","sender_id":"bob","receiver_id":"u1","payload":{"is_playing":false}}""")
        waitUntil("the pause") { !vm.musicIsPlaying.value }
    }

    @Test
    fun partnersSessionShowsUnderGemeinsamHoeren() {
        hearBobsSession()
        app.compose.onNodeWithContentDescription("Chat-Menü").performClick()
        app.compose.onNodeWithText("Gemeinsam hören").performClick()
        waitUntil("Bob's track shown") { shows("Läuft: Wind") }
    }

    @Test
    fun ownPauseOfTheSessionIsSentToThePartner() {
        hearBobsSession()
        val url = app.viewModel.currentMusicUrl.value!!
        // Toggling the track that is playing pauses it, and the session must report the pause to
        // the partner.
        app.compose.runOnUiThread { app.viewModel.toggleMusicPlayback(url, listOf(url)) }
        waitUntil("the pause sent to bob") { frames.any { it.getString("type") == "listen_together_state" && it.getString("receiver_id") == "bob" && !it.getJSONObject("payload").getBoolean("is_playing") } }
    }
}
