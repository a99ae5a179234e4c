package com.pellavio.app.start

import android.app.Application
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pellavio.app.NotificationHandler
import com.pellavio.app.SpeedTestHelper
import com.pellavio.app.SpeedTestWorker
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.autoRestoreSession
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A stored session is restored at start: the user comes from the server, the token is used, the background work starts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionRestoreTest {
    // The restored session registers for Iris pushes as soon as it has the user, so the relay (this test's server) and its
    // answers are there before the start.
    @get:Rule
    val app = SignedInApp {
        System.setProperty("iris.relay", server.url("").toString().replaceFirst("http", "ws").trimEnd('/'))
        answer("/api/push/iris-tokens", """{"token":"iris-1"}""")
        answer("/iris/connect/iris-1") { MockResponse().withWebSocketUpgrade(object : WebSocketListener() {}) }
    }

    @After
    fun clearRelay() {
        System.clearProperty("iris.relay")
    }

    @Test
    fun storedTokenRestoresTheUserFromTheServer() {
        app.awaitSignedIn()
        assertEquals("Anna", app.viewModel.currentUser.value!!.name)
        assertTrue(app.sent("GET /api/users/me").first().getHeader("Authorization")!!.endsWith("tok-1"))
        assertEquals("tok-1", TokenManager(app.context).getToken())
    }

    @Test
    fun aServerErrorWhileRestoringKeepsTheStoredToken() {
        app.awaitSignedIn()
        // The server fails for a while; the session stays for the next start.
        app.answer("/api/users/me", """{"detail":"wartung"}""", 503)
        runBlocking { app.viewModel.autoRestoreSession() }
        assertEquals("tok-1", TokenManager(app.context).getToken())
    }

    @Test
    fun theRestoredSessionOpensItsOwnIrisConnection() {
        // No Iris app is installed, so the app holds the relay connection itself.
        app.waitUntil("the Iris connection") { app.viewModel.irisConnection.isConnected }
    }

    @Test
    fun theRestoredSessionStartsTheBackgroundWork() {
        app.answer("/speedtest/upload", "{}")
        val staleDownload = File(app.context.cacheDir, "x.tmp").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 2 * 86_400_000L) }
        // No push provider wakes the app here, so its own background connection starts.
        val started = mutableListOf<String?>()
        app.waitUntil("the background connection") {
            generateSequence { shadowOf(app.context as Application).nextStartedService }.mapTo(started) { it.component?.className }
            NotificationHandler::class.java.name in started
        }
        // Each periodic work runs once when the test driver lets it.
        val work = WorkManager.getInstance(app.context)
        val driver = WorkManagerTestInitHelper.getTestDriver(app.context)!!
        for (name in listOf("ws_reconnect_periodic", "cache_maintenance", "upload_speed_test")) {
            app.waitUntil(name) { work.getWorkInfosForUniqueWork(name).get().isNotEmpty() }
            work.getWorkInfosForUniqueWork(name).get().single().id.let { driver.setAllConstraintsMet(it); driver.setPeriodDelayMet(it) }
        }
        app.waitUntil("the cache maintenance") { !staleDownload.exists() }
        // The speed test measures an upload to the home server.
        app.waitUntil("the upload") { app.sent("POST /speedtest/upload").isNotEmpty() }
        assertEquals(SpeedTestWorker.TEST_BYTES.toLong(), app.sent("POST /speedtest/upload").first().bodySize)
        app.waitUntil("the measured speed") { runBlocking { SpeedTestHelper.getLastUploadSpeedMbps(app.context) } > 0f }
    }
}
