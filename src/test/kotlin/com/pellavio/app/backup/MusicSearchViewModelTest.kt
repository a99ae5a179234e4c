/*
 * Builds a MusicSearchViewModel on two Retrofit services that point at one MockWebServer. Its
 * dispatcher answers by path and query: a library list, trending tracks, search results that echo
 * the query into the track id, and a 503 for the query "kaputt". The main dispatcher is an
 * UnconfinedTestDispatcher on a TestCoroutineScheduler, so advanceTimeBy drives the debounce. The
 * HTTP calls still finish in real time and are awaited through StateFlow.await. searched() drains
 * the recorded requests, so each check sees only the searches sent since the previous one.
 */
package com.pellavio.app.backup

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.AudiusApiService
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.viewmodel.MusicSearchViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class MusicSearchViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scheduler = TestCoroutineScheduler()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query check comes before the path checks, so "kaputt" fails on any path
                // carrying it.
                val url = request.requestUrl!!
                return when {
                    url.encodedPath == "/music/library" -> MockResponse().setBody("""[{"id":"l1","title":"Eigenes","audio_url":"/m/l1.mp3"}]""")
                    url.queryParameter("query") == "kaputt" -> MockResponse().setResponseCode(503)
                    url.encodedPath == "/v1/tracks/trending" -> MockResponse().setBody("""{"data":[{"id":"t1","title":"Trend","user":{"name":"A"}}]}""")
                    // The track id carries the sent query, so the query "bonn" yields the id
                    // "s-bonn" and shows which search produced the result.
                    url.encodedPath == "/v1/tracks/search" -> MockResponse().setBody("""{"data":[{"id":"s-${url.queryParameter("query")}","title":"Treffer"}]}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }

    /**
     * Builds a fresh Retrofit on the server's root URL for each service type.
     */
    private fun <T : Any> retrofit(type: Class<T>): T = Retrofit.Builder().baseUrl(server.url("/"))
        .addConverterFactory(GsonConverterFactory.create()).build().create(type)

    @After
    fun tearDown() {
        // Undoes the Main dispatcher set in the test, so later tests get the normal Main.
        Dispatchers.resetMain()
        server.shutdown()
    }

    /**
     * Suspends until the current or a later value matches predicate, and fails after
     * SignedInApp.WAIT_MS.
     */
    private fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T = runBlocking { withTimeout(SignedInApp.WAIT_MS) { first(predicate) } }

    /**
     * takeRequest returns null after 100 ms without a request, which ends the sequence. Library
     * requests are skipped, and a request without a query counts as "trending".
     */
    private fun searched(): List<String> = generateSequence { server.takeRequest(100, TimeUnit.MILLISECONDS) }
        .mapNotNull { it.requestUrl }.filter { it.encodedPath != "/music/library" }
        .map { it.queryParameter("query") ?: "trending" }.toList()

    @Test
    fun blankQueryShowsTrendingAndTypingSearchesOnceAfterTheDebounce() {
        // Main must be replaced before the view model exists, so its coroutines run on the test
        // scheduler.
        Dispatchers.setMain(UnconfinedTestDispatcher(scheduler))
        val vm = MusicSearchViewModel(context, retrofit(AudiusApiService::class.java), retrofit(ApiService::class.java), OkHttpClient())

        assertEquals(listOf("t1"), vm.tracks.await { it.isNotEmpty() }.map { it.track.id })
        assertEquals(listOf("l1"), vm.letheTracks.await { it.isNotEmpty() }.map { it.track.id })
        assertEquals(listOf("trending"), searched())

        vm.updateQuery("bo")
        vm.updateQuery("bon")
        // Three quick updates inside one debounce window should send only the last query.
        vm.updateQuery("bonn ")
        assertEquals("bonn ", vm.query.value)
        // One millisecond short of the debounce, no search has gone out yet.
        scheduler.advanceTimeBy(MusicSearchViewModel.DEBOUNCE_MS - 1)
        assertEquals(emptyList<String>(), searched())
        // Together with the step before, the clock is now at DEBOUNCE_MS + 1, past the debounce.
        scheduler.advanceTimeBy(2)
        assertEquals(listOf("s-bonn"), vm.tracks.await { it.firstOrNull()?.track?.id == "s-bonn" }.map { it.track.id })
        // The query goes out trimmed ("bonn"), while the state above keeps the typed "bonn ".
        assertEquals(listOf("bonn"), searched())

        vm.updateQuery("kaputt")
        scheduler.advanceTimeBy(MusicSearchViewModel.DEBOUNCE_MS + 1)
        // The error text carries the HTTP status, and the track list is emptied instead of keeping
        // the previous hits.
        assertEquals("Audius-Suche fehlgeschlagen (503)", vm.error.await { it != null })
        assertEquals(emptyList<Any>(), vm.tracks.value)
        assertEquals(listOf("kaputt"), searched())

        // A blank query goes back to the trends at once, without waiting.
        vm.updateQuery("  ")
        // A blank query loads the trends without advancing the scheduler, and that load clears the
        // earlier error.
        vm.tracks.await { it.isNotEmpty() }
        assertNull(vm.error.value)
        assertEquals(listOf("trending"), searched())
    }
}
