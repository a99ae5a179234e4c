/*
 * Runs the contact request worker through a WorkerFactory, so it is built with the test's API,
 * token manager and notification helper, with one MockWebServer answer queued per run. The single
 * test makes four runs in a fixed order, and each run depends on the state the one before left
 * behind. The runs cover no token, then two pending requests, then the same two again, then a
 * server error. Notifications are read from Robolectric's shadow of the notification manager to
 * see what each run posted.
 */
package com.pellavio.app.background

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.TestListenableWorkerBuilder
import com.pellavio.app.ContactRequestWorker
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactRequestWorkerTest {
    private val server = MockWebServer()
    private val g = TestGraph(server)
    private val nm get() = g.context.getSystemService(NotificationManager::class.java)!!

    private fun runWorker(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<ContactRequestWorker>(g.context)
            .setWorkerFactory(object : WorkerFactory() {
                // The test builder would otherwise create the worker by reflection with only
                // context and parameters; the factory supplies the extra constructor arguments.
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) =
                    ContactRequestWorker(appContext, workerParameters, g.api, g.tokenManager, g.notificationHelper)
            })
            .build()
            .doWork()
    }

    /**
     * e2 has no from_name; the expected text below counts both requests rather than naming a
     * sender.
     */
    private val pendingTwo = """[
        {"contact_entry_id":"e1","from_user_id":"u1","from_fake_number":"111","from_name":"Bob"},
        {"contact_entry_id":"e2","from_user_id":"u2","from_fake_number":"222"}]"""

    @After
    fun tearDown() {
        // After each test, the database is closed and the mock server shut down.
        g.db.close()
        server.shutdown()
    }

    @Test
    fun notifiesOnlyRequestsNotYetReported() {
        // Logged out: the server is not asked.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(0, server.requestCount)

        // From here on the worker has a token and calls the server, and each run takes the next
        // queued answer.
        g.tokenManager.saveToken("tok", "me")
        server.enqueue(MockResponse().setBody(pendingTwo))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // single() asserts that one notification was posted for both requests.
        val text = shadowOf(nm).allNotifications.single().extras.getCharSequence(NotificationCompat.EXTRA_TEXT)
        assertEquals("Du hast 2 neue Kontaktanfragen.", text.toString())

        // The notification is cleared, yet e1 and e2 count as already reported, so the same list
        // posts nothing.
        nm.cancelAll()
        server.enqueue(MockResponse().setBody(pendingTwo))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 answer makes the worker return retry rather than success.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }
}
