package com.pellavio.app.music

import androidx.lifecycle.ViewModelProvider
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.viewmodel.MusicSearchViewModel
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The Spark editor's music search (its view model, as the editor takes it from the activity): the
 * Audius catalogue is asked on the home server the app is set to, not on the public service.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudiusSearchTest {
    @get:Rule
    val app = SignedInApp()

    private fun track(id: String, title: String) = """{"id":"$id","title":"$title","duration":180,"user":{"name":"Mira"}}"""

    @Test
    fun searchFindsTracksOnTheHomeServerAndAPickedTrackStreamsFromItsNode() {
        app.answer("/v1/tracks/trending", """{"data":[${track("a0", "Sommerhit")}]}""")
        app.answer("/v1/tracks/search", "", code = 503)
        app.answer("/api/music/library", "[]")
        app.awaitSignedIn()
        val music = app.compose.runOnUiThread { ViewModelProvider(app.compose.activity)[MusicSearchViewModel::class.java] }
        // An empty query shows the trends.
        app.waitUntil("the trends") { music.tracks.value.map { it.track.title } == listOf("Sommerhit") }

        app.compose.runOnUiThread { music.updateQuery("Regen") }
        // Typed queries are searched once the input has rested.
        ShadowLooper.idleMainLooper(MusicSearchViewModel.DEBOUNCE_MS, TimeUnit.MILLISECONDS)
        app.waitUntil("the failed search") { music.error.value != null }
        assertEquals("Audius-Suche fehlgeschlagen (503)", music.error.value)
        assertEquals(emptyList<Any>(), music.tracks.value)

        app.answer("/v1/tracks/search", """{"data":[${track("a7", "Regenlied")}]}""")
        app.answer("/v1/tracks/a7/stream") { MockResponse().setResponseCode(302).setHeader("Location", "/content/a7.mp3") }
        app.compose.runOnUiThread { music.updateQuery("Regen ") }
        ShadowLooper.idleMainLooper(MusicSearchViewModel.DEBOUNCE_MS, TimeUnit.MILLISECONDS)
        app.waitUntil("the results") { music.tracks.value.map { it.track.artistName } == listOf("Mira") }
        assertEquals("Regen", app.sent("GET /v1/tracks/search").last().requestUrl!!.queryParameter("query"))

        app.compose.runOnUiThread { music.selectTrack(music.tracks.value.single().track) }
        // The node's redirect names the content node the track streams from.
        app.waitUntil("the resolved stream") { music.selectedTrackStreamUrl.value == app.server.url("/content/a7.mp3").toString() }
        assertEquals(1, app.sent("HEAD /v1/tracks/a7/stream").size)
    }
}
